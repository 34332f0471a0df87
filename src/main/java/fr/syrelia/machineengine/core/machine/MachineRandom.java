package fr.syrelia.machineengine.core.machine;

import java.util.random.RandomGenerator;

/// A machine's random source whose whole state is one long, so it is saved with the machine and
/// resumes the same sequence after a reload (a SplitMix64 generator).
final class MachineRandom implements RandomGenerator {
    private long state;

    MachineRandom(long seed) {
        this.state = seed;
    }

    @Override
    public long nextLong() {
        long z = (state += 0x9E3779B97F4A7C15L);
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /// The state to save; [#setState(long)] with it continues the sequence from here.
    long state() {
        return state;
    }

    void setState(long state) {
        this.state = state;
    }
}
