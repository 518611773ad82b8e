// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.util;

/** A seeded source of random numbers. */
public interface RandomSource {
    static RandomSource create() { return new Simple(System.nanoTime() ^ Double.doubleToLongBits(Math.random())); }

    static RandomSource create(long seed) { return new Simple(seed); }

    void setSeed(long seed);

    int nextInt();

    int nextInt(int bound);

    default int nextInt(int origin, int bound) {
        if (origin >= bound) throw new IllegalArgumentException("bound - origin is non positive");
        return origin + nextInt(bound - origin);
    }

    default int nextIntBetweenInclusive(int min, int max) { return nextInt(max - min + 1) + min; }

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    default double triangle(double mode, double deviation) { return mode + deviation * (nextDouble() - nextDouble()); }

    default float triangle(float mode, float deviation) { return mode + deviation * (nextFloat() - nextFloat()); }

    default RandomSource fork() { return create(nextLong()); }

    /** A java.util.Random with a seed. */
    final class Simple implements RandomSource {
        /**
         * The java.util.Random used here tolerates use from several threads, whereas the game's
         * seeded source throws when two threads step it at once.
         */
        private final java.util.Random random;

        Simple(long seed) { this.random = new java.util.Random(seed); }

        @Override public void setSeed(long seed) { random.setSeed(seed); }

        @Override public int nextInt() { return random.nextInt(); }

        @Override public int nextInt(int bound) { return random.nextInt(bound); }

        @Override public long nextLong() { return random.nextLong(); }

        @Override public boolean nextBoolean() { return random.nextBoolean(); }

        @Override public float nextFloat() { return random.nextFloat(); }

        @Override public double nextDouble() { return random.nextDouble(); }

        @Override public double nextGaussian() { return random.nextGaussian(); }
    }
}
