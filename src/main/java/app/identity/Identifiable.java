package app.identity;

import q4.h_2;

public interface Identifiable {
    h_2 getId();

    /**
     * How raw changes the result is left to each implementation.
     */
    h_2 fetch(boolean raw);
}
