package familymodels

/** A member of the family account as typed into the invite form: name and phone. */
class FamilyMember {
    var name: String? = null
    var phone: String? = null
}
