/*
 * Runs as a started Android service that reloads payment card data each time it is started.
 * onStartCommand calls subscribeToCards, which merges PaymentManager's stored cards with its
 * current cards, loads each card's data on the io scheduler, and delivers the collected lists to
 * handleCardsLoaded on the main thread. The single cardsSubscription field is the shared state: a
 * new start replaces it and onDestroy disposes it. Load failures are sent to ErrorLogger.
 */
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

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class PaymentService extends Service {
    private Disposable cardsSubscription;

    /**
     * Emits each card, loads its data through loadCardsForStorage and gathers the results into one
     * Single list. An IOException from any one card ends the whole stream with an error, so no
     * partial list reaches handleCardsLoaded. The io scheduler keeps these blocking loads off the
     * main thread.
     */
    private static SingleSource loadCardsReactive(List<CardForStorage> cardList) {
        return Flowable.fromIterable(cardList)
                .map(PaymentService::loadCardsForStorage)
                .subscribeOn(Schedulers.io())
                .toList();
    }

    public static void launch(Context context) {
        Intent intent = new Intent(context, PaymentService.class);
        context.startService(intent);
    }

    private void subscribeToCards() {
        ErrorLogger errorLogger = ErrorLogger.getInstance();
        // Disposing the earlier chain first keeps a repeated start from leaving two loads running
        // that both deliver results.
        if (this.cardsSubscription != null) {
            this.cardsSubscription.dispose();
        }
        this.cardsSubscription =
                this.buildCardList()
                        .flatMap(cardList -> loadCardsReactive((List<CardForStorage>) cardList))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                cards -> handleCardsLoaded((List) cards),
                                error -> errorLogger.logError((Throwable) error)
                        );
    }

    private static List loadCardsForStorage(CardForStorage card) throws IOException {
        return PaymentManager.getInstance().loadCardsForCard(card.getCardId());
    }

    /**
     * Appends getCards() to the list returned by getStoredCards() in place rather than to a new
     * list. When CollectionUtils.isEmpty reports the merged list empty, a fresh empty list is
     * emitted, and the downstream toList then yields an empty result.
     */
    private Single buildCardList() {
        List<CardForStorage> listForSynchronization = PaymentManager.getInstance().getStoredCards();
        List infoForStoredCards = PaymentManager.getInstance().getCards();
        if (!infoForStoredCards.isEmpty()) {
            listForSynchronization.addAll(infoForStoredCards);
        }
        if (CollectionUtils.isEmpty(listForSynchronization)) {
            return Single.just(new ArrayList<>());
        }
        else {
            return Single.just(listForSynchronization);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started through launch, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        if (this.cardsSubscription != null) {
            this.cardsSubscription.dispose();
            this.cardsSubscription = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        this.subscribeToCards();
        // START_NOT_STICKY means the system does not restart a killed service, so the cards are
        // reloaded only on the next launch call.
        return START_NOT_STICKY;
    }

    private static void handleCardsLoaded(List cards) {
    }
}
