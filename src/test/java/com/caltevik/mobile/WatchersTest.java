package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reglas de los vigilantes de la reproduccion (issue 8): cortes, congelados, imagen y audio. */
@RunWith(RobolectricTestRunner.class)
public class WatchersTest {

    @Test public void stallGuardSeesAStopAndEscalatesReopenCacheFormatThenGivesUp() {
        StallGuard stall = new StallGuard();
        stall.resetAll(0);
        stall.onTime(500, 1_000);
        stall.onTime(500, 9_000);
        assertFalse(stall.stalled(11_000));
        assertTrue(stall.stalled(11_001));
        stall.setPaused(true, 11_001);
        assertFalse(stall.stalled(60_000));
        stall.setPaused(false, 60_000);
        stall.onTime(900, 65_000);
        assertFalse(stall.stalled(75_000));

        int[] steps = {stall.next(80_000), stall.next(95_000), stall.next(110_000),
                stall.next(125_000), stall.next(140_000)};
        assertEquals("[1, 2, 3, 4, 4]", java.util.Arrays.toString(steps));
        assertEquals(5, stall.attempts());
        // Una apertura no borra la escalera; dos minutos sin cortes o un canal nuevo, si.
        stall.reset(141_000);
        assertEquals(4, stall.next(150_000));
        assertEquals(1, stall.next(150_000 + StallGuard.FORGET_MS + 1));
        stall.resetAll(400_000);
        assertEquals(1, stall.next(400_000));
    }

    @Test public void videoFlowSeesAFrozenPictureWithLiveAudioAndEscalates() {
        VideoFlow flow = new VideoFlow();
        flow.resetAll(0);
        // Imagen negra desde el principio (0 cuadros): no es congelado, es otro caso.
        for (long t = 2_000; t <= 10_000; t += 2_000) flow.onStats(t, 0, 0, t);
        assertFalse(flow.videoFrozen(10_000, false));

        flow.reset(10_000);
        flow.onStats(12_000, 50, 48, 100);
        flow.onStats(14_000, 60, 58, 120);
        for (long t = 16_000; t <= 20_000; t += 2_000) flow.onStats(t, 60, 58, 120 + t);
        assertTrue(flow.videoFrozen(20_000, false));
        // En pausa el congelado no prueba nada, y el reloj vuelve a empezar.
        assertFalse(flow.videoFrozen(20_000, true));
        flow.onStats(22_000, 60, 58, 150_000);
        assertFalse(flow.videoFrozen(22_000, false));
        // Cuadros quietos con el audio tambien quieto: es un corte (StallGuard), no un congelado.
        flow.onStats(26_000, 60, 58, 150_000);
        assertFalse(flow.videoFrozen(26_000, false));
        // Sin contador de mostrados (-1) cuentan los decodificados.
        flow.reset(30_000);
        flow.onStats(30_000, 70, -1, 10);
        flow.onStats(32_000, 80, -1, 20);
        flow.onStats(38_000, 80, -1, 30);
        assertTrue(flow.videoFrozen(38_000, false));

        int[] steps = new int[6];
        for (int i = 0; i < steps.length; i++) steps[i] = flow.next(40_000 + i * 10_000);
        assertEquals("[1, 2, 3, 4, 5, 5]", java.util.Arrays.toString(steps));
        assertEquals(1, flow.next(90_000 + VideoFlow.FORGET_MS + 1));
    }
}
