package com.googleads.com;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * Holds the same permission string as the gv package's Manifest class.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.gv.oceanmatch3seaquest.C2D_MESSAGE";
    }
}
