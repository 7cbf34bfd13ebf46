package com.zenrenix.taxophone.ui.bundle_simple_state

import android.text.TextUtils
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo
import io.reactivex.rxjava3.core.Single

/**
 * A crew answered without the driver's or the partner's details counts as no answer.
 */
internal object TransporterInfoResponseMapper : (CrewInfo) -> Single<CrewInfo> {
    override fun invoke(crew: CrewInfo): Single<CrewInfo> =
        if (TextUtils.isEmpty(crew.driverInfo) && TextUtils.isEmpty(crew.partnerInfo)) {
            Single.error(IllegalStateException("no transporter info for crew " + crew.crewId))
        } else {
            Single.just(crew)
        }
}
