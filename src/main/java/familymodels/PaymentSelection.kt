package familymodels

/** A payment way chosen for a family member: "cash_less", "bonus", "add_card", "add_sber" or a card id. */
data class PaymentSelection(val itemId: String?)
