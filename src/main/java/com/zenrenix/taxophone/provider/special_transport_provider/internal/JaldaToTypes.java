package com.zenrenix.taxophone.provider.special_transport_provider.internal;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

import app.settings.CrewTypeRepository;

/** Finds special transport crew types. */
public final class JaldaToTypes {

    private JaldaToTypes() {
    }

    /** The crew type of the group when it is a special transport one, else null. */
    public static CrewType findTypeByGroupId(int groupId) {
        CrewType crewType = CrewTypeRepository.getInstance().getCrewTypeById(groupId);
        return crewType != null && crewType.isJaldaTo() ? crewType : null;
    }
}
