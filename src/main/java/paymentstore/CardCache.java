/*
 * Keeps the session's bank cards in static lists. Every public method locks on the class, so a
 * change is never seen half done. A full load goes through saveCards. A card added in the app goes
 * through addCard into both the main list and the pending list, and a later saveCards drops from
 * pending each card that the load brings back. Cards match by id, ignoring case, and the lists
 * handed out are copies.
 */
package paymentstore;

import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.client.ClientInfoRepository;

/**
 * The bank cards loaded for this session: the client's own cards, the cards of each payment-gate
 * owner (family accounts), and the cards added here that the next full load has not brought yet.
 */
public final class CardCache {

    /**
     * This is null until the first saveCards or addCard, and null again after clearCards. Null
     * means nothing is loaded, which is not the same as an empty list.
     */
    private static List<CardForStorage> cards;
    /**
     * The map is keyed by owner id. clearCards does not touch it; only clearOwnerCards empties it.
     */
    private static final Map<String, List<CardForStorage>> ownerCards = new HashMap<>();
    private static final List<CardForStorage> pendingCards = new ArrayList<>();

    private CardCache() {
    }

    /** The client whose cards are loaded: the selected client. */
    public static int getClientId() {
        return ClientInfoRepository.getInstance().getSelectedClientId();
    }

    public static synchronized List<CardForStorage> getCards() {
        return cards != null ? new ArrayList<>(cards) : null;
    }

    /** Replaces the cards; added cards the list now holds are no longer pending. */
    public static synchronized void saveCards(List<CardForStorage> list) {
        cards = list != null ? new ArrayList<>(list) : null;
        if (list != null) {
            for (CardForStorage card : list) {
                // A null card, or a card without an id, matches nothing and is skipped.
                removeById(pendingCards, card != null ? card.getCardId() : null);
            }
        }
    }

    public static synchronized void addCard(CardForStorage card) {
        if (card == null) {
            return;
        }
        if (cards == null) {
            cards = new ArrayList<>();
        }
        // Any earlier card with the same id is dropped first, so the new card replaces it at the
        // end of the list. With cards A and B, adding a card with id b gives A, then the new b.
        removeById(cards, card.getCardId());
        cards.add(card);
        removeById(pendingCards, card.getCardId());
        pendingCards.add(card);
    }

    public static synchronized void removeCard(CardForStorage card) {
        if (card == null) {
            return;
        }
        if (cards != null) {
            removeById(cards, card.getCardId());
        }
        removeById(pendingCards, card.getCardId());
        for (List<CardForStorage> list : ownerCards.values()) {
            removeById(list, card.getCardId());
        }
    }

    public static synchronized List<CardForStorage> getPendingCards() {
        return new ArrayList<>(pendingCards);
    }

    public static synchronized void clearCards() {
        cards = null;
        pendingCards.clear();
    }

    public static synchronized List<CardForStorage> getOwnerCards(String ownerId) {
        // Unlike getCards, an unknown owner gives an empty list, not null.
        List<CardForStorage> list = ownerCards.get(ownerId);
        return list != null ? new ArrayList<>(list) : new ArrayList<>();
    }

    public static synchronized void saveOwnerCards(String ownerId, List<CardForStorage> list) {
        ownerCards.put(ownerId, list != null ? new ArrayList<>(list) : new ArrayList<>());
    }

    public static synchronized void clearOwnerCards() {
        ownerCards.clear();
    }

    private static void removeById(List<CardForStorage> list, String cardId) {
        if (cardId == null) {
            return;
        }
        // The loop walks backwards so that removing index i does not shift the elements still to
        // be checked. Every match is removed, not just the first.
        for (int i = list.size() - 1; i >= 0; i--) {
            CardForStorage card = list.get(i);
            if (card != null && cardId.equalsIgnoreCase(card.getCardId())) {
                list.remove(i);
            }
        }
    }
}
