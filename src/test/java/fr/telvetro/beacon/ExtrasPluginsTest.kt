package fr.telvetro.beacon

import fr.telvetro.beacon.plugin.IExplorerPlugin
import fr.telvetro.beacon.plugin.IParserPlugin
import fr.telvetro.beacon.plugin.manufacturer.AccSysParserPlugin
import fr.telvetro.beacon.plugin.manufacturer.BlueUpExplorerPlugin
import fr.telvetro.beacon.plugin.manufacturer.ElaParserPlugin
import fr.telvetro.beacon.plugin.manufacturer.FeasycomExplorerPlugin
import fr.telvetro.beacon.plugin.manufacturer.IngicsParserPlugin
import fr.telvetro.beacon.plugin.manufacturer.KkmExplorerPlugin
import fr.telvetro.beacon.plugin.manufacturer.MeeblueParserPlugin
import fr.telvetro.beacon.plugin.manufacturer.MinewExplorerPlugin
import fr.telvetro.beacon.plugin.manufacturer.MokoExplorerPlugin
import fr.telvetro.beacon.plugin.manufacturer.TeltonikaParserPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Explorer and parser plugins: the extras they give for their frames, and none for others. */
@RunWith(RobolectricTestRunner::class)
class ExtrasPluginsTest {

    private val foreign = record(serviceData(0x1234, bytes(1, 2, 3)), msd(0x0101, bytes(1, 2, 3)))

    @Test
    fun explorersKeepTheirDevicesAndProvideTheirExtras() {
        val cases = listOf(
            Triple(BlueUpExplorerPlugin(), serviceData(0x180F, bytes(87)), mapOf("bp" to "87")),
            Triple(FeasycomExplorerPlugin(), serviceData(0xFFF0, bytes(21, 2, 10, 0, 0, 0, 0, 0, 0, 0, 90)),
                mapOf("bp" to "90", "m" to "BP102")),
            Triple(KkmExplorerPlugin(), msd(2643, bytes(0x22, 0, 77, 0, 0, 0, 0, 0, 0, 1, 5)), mapOf("bp" to "77")),
            Triple(MinewExplorerPlugin(), serviceData(0xFFE1, bytes(0xA1, 0x08, 100)), mapOf("bp" to "100")),
            Triple(MokoExplorerPlugin(), serviceData(0xFEAB, bytes(0x40, 0, 0, 0x0B, 0xB8)), mapOf("bv" to "3000"))
        )
        val short = listOf(serviceData(0x180F, bytes()), serviceData(0xFFF0, ByteArray(10)),
            msd(2643, bytes(0x23) + ByteArray(10)), serviceData(0xFFE1, bytes(0xA1, 0x09, 100)),
            serviceData(0xFEAB, bytes(0x40, 0, 0, 0x0B)))
        cases.zip(short).forEach { (case, shortFrame) ->
            val (plugin, frame, extras) = case
            val explorer = plugin as IExplorerPlugin
            assertFalse(explorer.explore(device(), -60, foreign))
            assertFalse(explorer.explore(device(), -60, record(shortFrame)))
            assertTrue(explorer.explore(device(), -60, record(frame)))
            assertEquals(extras, explorer.provideExtras(device()))
            assertNull(explorer.provideExtras(device("AA:BB:CC:DD:EE:02")))
        }
        // A known device is updated by its next frame.
        val minew = cases[3].first as IExplorerPlugin
        assertTrue(minew.explore(device(), -70, record(serviceData(0xFFE1, bytes(0xA1, 0x08, 80)))))
        assertEquals(mapOf("bp" to "80"), minew.provideExtras(device()))
    }

    @Test
    fun parsersGiveTheirExtrasAndNullForForeignFrames() {
        val cases = listOf<Triple<IParserPlugin, ByteArray, Map<String, String>>>(
            Triple(AccSysParserPlugin(), msd(76, bytes(0x02, 0x15) + ByteArray(21) + bytes(200)), mapOf("bp" to "200")),
            Triple(ElaParserPlugin(), msd(1879, bytes(0xF1, 66)), mapOf("bp" to "66")),
            // Tried under company 13 first, then under 2092.
            Triple(IngicsParserPlugin(), msd(2092, bytes(0x83, 0xBC, 0x2C, 0x01, 0x01, 0, 0, 0, 0, 0x07, 0x00, 0x35)),
                mapOf("bv" to "3000", "b" to "1", "u" to "7", "m" to "iBS05i")),
            // A model byte or an id high byte of 0x80 or more is read unsigned.
            Triple(IngicsParserPlugin(), msd(13, bytes(0x83, 0xBC, 0x2C, 0x01, 0x01, 0, 0, 0, 0, 0x07, 0x80, 0x9A)),
                mapOf("bv" to "3000", "u" to "32775", "m" to "154")),
            Triple(MeeblueParserPlugin(), serviceData(0x5000, bytes(0x2C, 0x0B)), mapOf("bv" to "2860")),
            Triple(MeeblueParserPlugin(), serviceData(0x5000, bytes(0, 0, 0, 0, 0, 0, 0x2C, 0x0B)), mapOf("bv" to "2860")),
            Triple(TeltonikaParserPlugin(), msd(0x089A, bytes(0x01, 0xFF, 0x09, 0x29, 0x37, 0x80, 0x05, 0xF6, 0x00, 0x64, 0x64)),
                mapOf("tc" to "23.45", "hp" to "55", "gs" to "1", "ms" to "1", "mc" to "5", "ap" to "-10", "ar" to "100",
                    "bl" to "1", "bv" to "3000")),
            // Flags whose fields would overrun the frame are skipped.
            Triple(TeltonikaParserPlugin(), msd(0x089A, bytes(0x01, 0x25, 0x09)), mapOf("gs" to "0"))
        )
        cases.forEach { (parser, frame, extras) ->
            assertEquals(extras, parser.parse(record(frame)))
            assertNull(parser.parse(foreign))
        }
        assertNull(IngicsParserPlugin().parse(record(msd(13, bytes(0x80, 0xBC) + ByteArray(10)))))
    }
}
