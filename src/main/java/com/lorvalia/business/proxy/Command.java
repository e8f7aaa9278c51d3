package com.lorvalia.business.proxy;

/**
 * Requests the proxy server takes; each is a JSON POST to its path.
 */
public enum Command {
    LIST_WEBSITE("/api/proxy/list_website");

    public final String path;

    Command(String path) {
        this.path = path;
    }
}
