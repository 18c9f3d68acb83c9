package com.elnelia.zombieoutbreaksimulator;

/**
 * Integer codes 1 to 5 naming kinds of action; None is 5, not zero.
 */
public class ActionType {
    public static final int Soldier = 1;
    public static final int Mk81Bomb = 2;
    public static final int Mk82Bomb = 3;
    public static final int Helicopter = 4;
    public static final int None = 5;
}
