package com.ralnerex.messenger;

import unnamed.AppConfig;
import unnamed.Promotion;

/**
 * The promotions for the app's ad spots (0 the contact list, 1 the exit dialog). A stand-in for an
 * ad service: one placeholder text promotion, leading to the resource server's promotion page,
 * fills every spot.
 */
public final class Promotions {

    /** Number of ad spots. */
    private static final int SPOTS = 2;

    private final Promotion[] spots = new Promotion[SPOTS];

    public Promotions() {
        Promotion placeholder = new Promotion(Promotion.TYPE_TEXT, "Ralnerex: chat on all your networks",
                null, AppConfig.getInstance().getResourceUrl() + "/promotion");
        for (int i = 0; i < SPOTS; i++) {
            spots[i] = placeholder;
        }
    }

    /**
     * @param spot 0 the contact list, 1 the exit dialog
     * @return the promotion for the spot, or null when it has none
     */
    public final Promotion getPromotion(int spot) {
        return spot >= 0 && spot < SPOTS ? spots[spot] : null;
    }
}
