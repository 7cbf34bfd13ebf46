package com.zenrenix.taxophone.provider.payment_provider.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import app.payments.PaymentManager;

import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.utils.CollectionUtils;

import logging.ErrorLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ri.f_2;
import ri.t_2;
import ri.v_2;

import ui.b_2;

/**
 * Started, not bound, service that loads card details for every stored card each time it receives
 * a start command.
 */
public class PaymentService extends Service {
    private b_2 cardsSubscription;

    /**
     * Builds one request per card through loadCardsForStorage, in the order the cards appear in
     * the list.
     */
    private static v_2 loadCardsReactive(List<CardForStorage> cardList) {
        return f_2.S(cardList)
                .Y(PaymentService::loadCardsForStorage)
                .t0(qj.a_2.b())
                .z0();
    }

    public static void launch(Context context) {
        Intent intent = new Intent(context, PaymentService.class);
        context.startService(intent);
    }

    /**
     * Each call replaces cardsSubscription, so onDestroy only acts on the most recent one. Errors
     * passed to the second callback are only logged, with no retry.
     */
    private void subscribeToCards() {
        ErrorLogger errorLogger = ErrorLogger.getInstance();
        this.cardsSubscription =
                this.buildCardList()
                        .m(cardList -> loadCardsReactive((List<CardForStorage>) cardList))
                        .D(qj.a_2.b())
                        .u(ti.a_2.a())
                        .B(
                                cards -> handleCardsLoaded((List) cards),
                                error -> errorLogger.logError((Throwable) error)
                        );
    }

    /**
     * The card id is the only field sent. An IOException is thrown out of this method rather than
     * caught here.
     */
    private static List loadCardsForStorage(CardForStorage card) throws IOException {
        return PaymentManager.getInstance().loadCardsForCard(card.getCardId());
    }

    /**
     * Cards from getCards are appended after those from getStoredCards, so stored entries come
     * first. An empty result still yields a fresh empty list rather than null.
     */
    private t_2 buildCardList() {
        List<CardForStorage> listForSynchronization = PaymentManager.getInstance().getStoredCards();
        List infoForStoredCards = PaymentManager.getInstance().getCards();
        if (!infoForStoredCards.isEmpty()) {
            listForSynchronization.addAll(infoForStoredCards);
        }
        if (CollectionUtils.isEmpty(listForSynchronization)) {
            return t_2.q(new ArrayList<>());
        }
        else {
            return t_2.q(listForSynchronization);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind. The service is driven only through launch and
        // startService.
        return null;
    }

    @Override
    public void onDestroy() {
        if (this.cardsSubscription != null) {
            this.cardsSubscription.f();
            // Nulled after use so a second onDestroy call skips this block.
            this.cardsSubscription = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        this.subscribeToCards();
        // If the process is killed, the system does not restart the service. The next launch call
        // starts the load again.
        return START_NOT_STICKY;
    }

    private static void handleCardsLoaded(List cards) {
    }
}
