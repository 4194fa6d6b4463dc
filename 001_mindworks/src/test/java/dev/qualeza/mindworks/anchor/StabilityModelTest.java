package dev.qualeza.mindworks.anchor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StabilityModelTest {
    @Test
    void deltaRisesWithDriftAndDistressAboveTheSupportFloor() {
        // support past 0.75 keeps a quarter of the drift; distress adds four times its share
        assertEquals(0.001f * (0.25f + 0.4f), StabilityModel.delta(0f, 0.001f, 0f, 1.19f, 0.1f), 1e-7f);
        // weak support leaves 1 - support of the drift
        assertEquals(0.001f * 0.6f, StabilityModel.delta(0f, 0.001f, 0f, 0.4f, 0f), 1e-7f);
    }

    @Test
    void recoveryIsCappedAndStopsAtFullDistress() {
        assertEquals(-0.00075f, StabilityModel.delta(1f, 0f, 1f, 1f, 0f), 1e-7f);
        assertEquals(-0.004f * 0.5f * 0.1f, StabilityModel.delta(0.1f, 0f, 0.004f, 0.5f, 0f), 1e-7f);
        assertEquals(0f, StabilityModel.delta(1f, 0f, 1f, 1f, 1f), 1e-7f);
    }
}
