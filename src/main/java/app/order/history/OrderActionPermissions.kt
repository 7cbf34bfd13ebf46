/*
 * Decides which actions an order-history item allows (creating a request, editing, paying) from
 * PaymentManager flags and the client account tied to the order. findClientInfo resolves that
 * account by the order's client id, falling back to the current client. isFamilyAccount and
 * isOrderAccessAllowed build on it. Every action check requires the client to be cashless and not
 * cash-denied. A separate lookup maps the order's crew type to its tips requirement.
 */
package app.order.history

import android.content.Context
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement
import app.client.ClientInfoRepository
import app.settings.CrewTypeRepository
import app.checks.PaymentChecker
import requirements.RequirementsManager
import app.payments.PaymentManager

class OrderActionPermissions {

    private val permissionChecker = PaymentChecker()

    /**
     * Deeplink mode is checked first and defers to PaymentChecker. Push mode alone allows payment.
     * If neither mode is set, payment is refused.
     */
    private fun isPaymentAllowed(provider: PaymentManager, context: Context): Boolean {
        return if (provider.isDeeplinkMode) {
            permissionChecker?.isAllowed(context) ?: false
        } else if (provider.isPushMode) {
            true
        } else {
            false
        }
    }

    /**
     * Returns the repository client whose id equals the order's clientId. A null item, a clientId
     * of 0 or less, or no match falls back to getCurrentClient, which can itself be null.
     */
    private fun findClientInfo(item: OrdersHistoryItem?, clientRepository: ClientInfoRepository): ClientInfo? {
        item?.let {
            val clientId = it.clientId
            if (clientId > 0) {
                val clients = clientRepository.getClients()
                if (!clients.isNullOrEmpty()) {
                    // Loops over a copy of the list rather than the repository's own list. Null
                    // entries never match.
                    for (client in ArrayList(clients)) {
                        if (client?.id == clientId) {
                            return client
                        }
                    }
                }
            }
        }
        return clientRepository.getCurrentClient()
    }

    private fun isFamilyAccount(defaultValue: Boolean, clientRepository: ClientInfoRepository, item: OrdersHistoryItem?): Boolean {
        val info = findClientInfo(item, clientRepository)
        // defaultValue is used only when no client could be resolved at all.
        return if (info != null) info.isFamilyAccountForSimpleUser else defaultValue
    }

    private fun isOrderAccessAllowed(provider: PaymentManager, clientRepository: ClientInfoRepository, item: OrdersHistoryItem?): Boolean {
        val info = findClientInfo(item, clientRepository)
        // Without client info, only the provider flags decide. With it, the account must also be a
        // family super user, a personal account or an entity client.
        return if (info == null) provider.isClientCashless && !provider.isCashDeniedForClient
        else provider.isClientCashless && !provider.isCashDeniedForClient &&
                (info.isFamilyAccountForSuperUser || info.isPersonalAccount || info.isEntityClientType)
    }

    /**
     * A payment mode code of 0 places no limit. Otherwise the crew type flag must be strictly
     * lower than it: with code 3, a flag of 2 passes and a flag of 3 fails.
     */
    fun canCreateRequest(provider: PaymentManager, clientRepository: ClientInfoRepository, item: OrdersHistoryItem?): Boolean {
        return isProviderEnabled(provider) && isOrderAccessAllowed(provider, clientRepository, item) &&
                (provider.getPaymentModeCode() == 0 || provider.getCrewTypeFlag() < provider.getPaymentModeCode())
    }

    fun canEditOrder(provider: PaymentManager, context: Context, clientRepository: ClientInfoRepository, item: OrdersHistoryItem?): Boolean {
        // Refused for family simple-user accounts, when SberPay is off, or when an SBP card is
        // present, on top of the access check.
        return !isFamilyAccount(false, clientRepository, item) && provider.isSberPayAllowed && !provider.hasSbpCard() && isOrderAccessAllowed(provider, clientRepository, item)
    }

    fun canPayOrder(provider: PaymentManager, context: Context, clientRepository: ClientInfoRepository, item: OrdersHistoryItem?): Boolean {
        // Unlike canEditOrder, this also needs payment mode enabled, no SberPay card, and
        // isPaymentAllowed for the current mode.
        return !isFamilyAccount(false, clientRepository, item) && provider.isPaymentModeEnabled && !provider.hasSberPayCard() &&
                isOrderAccessAllowed(provider, clientRepository, item) && isPaymentAllowed(provider, context)
    }

    fun isProviderEnabled(provider: PaymentManager): Boolean {
        return provider.isClientCashless && !provider.isCashDeniedForClient
    }

    fun isCrewOnline(provider: PaymentManager): Boolean {
        return provider.isClientCashlessMode
    }

    fun isProviderAvailable(provider: PaymentManager): Boolean {
        return provider.isClientCashless && !provider.isCashDeniedForClient && provider.isCashAllowedFlag
    }

    /**
     * Returns null for a null item. Through the safe calls, it also returns null when the
     * requirements manager is null. A crew type not found (or a null repository) is still passed
     * on as null to getTipsRequirement.
     */
    fun getRequirementForCrewType(
        crewTypeRepository: CrewTypeRepository?,
        requirementsManager: RequirementsManager?,
        item: OrdersHistoryItem?
    ): Requirement? {
        item?.let {
            val crewTypeId = it.crewTypeId
            val crewType: CrewType? = crewTypeRepository?.getCrewTypeById(crewTypeId)
            return requirementsManager?.getTipsRequirement(crewType)
        }
        return null
    }
}
