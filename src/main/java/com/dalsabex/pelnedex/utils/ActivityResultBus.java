package com.dalsabex.pelnedex.utils;

import app.util.MainThreadBus;

/**
 * The other version's name for the bus that carries activity results: getInstance gives the
 * MainThreadBus, so both versions' subscribers share one bus.
 */
public class ActivityResultBus extends MainThreadBus {
}
