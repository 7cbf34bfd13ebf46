package com.zenrenix.taxophone.provider.crew_types_provider.models;

/**
 * A placeholder crew type for where no real one is known: id 0, empty name, a normal group, marked
 * fake.
 */
public class FakeCrewType extends CrewType {

    public FakeCrewType() {
        super();
        setCrewTypeId(0);
        setName("");
        setFake(true);
    }
}
