package com.lorvalia.business.model;

/**
 * The user's plan. MainApplication.isPremiumUser counts every scheme but Standard as premium.
 */
public enum UserScheme {
    Premium,
    PreloadUser,
    GTIDInternalUser,
    CooperativeCustomer,
    Standard
}
