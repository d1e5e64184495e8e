package com.braleza.aviator;

enum Status {
    OFF(R.string.status_off),                                    // Positioning turned off
    NO_PERMISSIONS(R.string.status_no_permissions),              // No positioning permissions
    GPS_LOCATION_UNAVAILABLE(R.string.status_gps_location_unavailable), // There is no active positioning provider
    /**
     * OK carries 0 instead of a string resource, so callers must skip the message lookup for it.
     */
    OK(0);
    // Строка для передачи пользователю
    private final int messageResource;
    Status(int messageResource) {
        this.messageResource = messageResource;
    }
    public int getMessageResource() {
        return messageResource;
    }
}
