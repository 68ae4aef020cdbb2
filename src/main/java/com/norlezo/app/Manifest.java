package com.norlezo.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.norlezo.app.permission.C2D_MESSAGE";
    }
}
