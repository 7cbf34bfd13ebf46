package attributes

import com.zenrenix.taxophone.provider.polls_provider.models.Variant
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement

/**
 * One row of a poll or attribute list: an answer variant, a requirement (attribute) to fill in,
 * or a delimiter between the two groups. The type says which, and how a requirement is edited.
 */
class AttributeItem(
    var variant: Variant?,
    var requirement: Requirement?,
    val type: AttributeType
) {

    enum class AttributeType {
        VARIANT,
        DELIMITER,
        ATTRIBUTE_BOLL,
        ATTRIBUTE_STR,
        ATTRIBUTE_NUM,
        ATTRIBUTE_NUM_LIST,
        ATTRIBUTE_ENUM,
        ATTRIBUTE_DATE,
        ATTRIBUTE_DATE_TIME,
        NONE
    }

    fun isVariant(): Boolean = type == AttributeType.VARIANT

    fun isAttribute(): Boolean = type != AttributeType.VARIANT && type != AttributeType.DELIMITER && type != AttributeType.NONE
}
