package com.welvorio;

public final class Manifest {
    /**
     * Holds the permission string as a constant so code can name it without typing the literal.
     */
    public static final class permission {
        /**
         * Allows an application to interact with all users in Multiple users mode.
         */
        public static final String INTERACT_ACROSS_USERS_FULL =
                "android.permission.INTERACT_ACROSS_USERS_FULL";
    }
}
