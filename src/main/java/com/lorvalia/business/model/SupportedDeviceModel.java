package com.lorvalia.business.model;

import java.util.HashSet;
import java.util.Set;

/**
 * Computer models that ship with the app's companion preloaded. Registering or unlocking one of
 * them makes the user a PreloadUser (MainService).
 */
public class SupportedDeviceModel {
    // No model list comes with the source tree; the names go here.
    private static final Set<String> MODELS = new HashSet<>();

    public static boolean isSupportedDeviceModel(String modelName) {
        return modelName != null && MODELS.contains(modelName.trim());
    }
}
