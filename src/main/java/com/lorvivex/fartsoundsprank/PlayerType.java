package com.lorvivex.fartsoundsprank;

/** How podcast episodes are played: streamed. */
public enum PlayerType {
    /**
     * STREAM is the only value this enum offers.
     */
    STREAM
}
