package unnamed;

import java.util.Random;

/**
 * The match's random numbers (seeded by SnookerGame from the clock).
 */
public final class RandomSource extends Random
{
}
