package cbsw.lhcb.pdmdb;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.BitSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class ScaTest extends Rig {
	@Test
	void setupDacGpioAndCurrentSourcesReachTheSca() throws Exception {
		assertEquals("OK|TesterSequence.setup()|scaId=a1b2c3",Rig.click(Rig.panel,"Setup SCA"));
		assertTrue(Rig.summary().contains("<sca id=\"a1b2c3\"/>"));
		TesterSequence.setDac(new String[]{"1","300"});
		// The value lands at DAC+1; 44 is the low byte of 300 (300 - 256).
		assertEquals(44,Rig.board(ScaDepp.ADDRESS,ScaDepp.DAC+1,1)[0]);
		TesterSequence.setGpioDirection(new String[]{"30","1"});
		TesterSequence.setAdcCurrentSource(new String[]{"3","1"});
		// Direction bit 30 and current-source bit 3 match the first argument of each call.
		assertTrue(BitSet.valueOf(Rig.board(ScaDepp.ADDRESS,ScaDepp.GPIO_DIRECTION,4)).get(30));
		assertTrue(BitSet.valueOf(Rig.board(ScaDepp.ADDRESS,ScaDepp.CURRENT_SOURCE,4)).get(3));
		// gpioControl answers with one value after PWR; once setGpio runs, the last assertion
		// shows only bit 30 set in the GPIO word.
		assertEquals("OK|TesterSequence.gpioControl|1|0",TesterSequence.gpioControl(new String[]{"PWR:1","5:1","6:0"}));
		TesterSequence.setGpio(new String[]{"5","0"});
		assertEquals("OK|TesterSequence.gpioControl|1",Rig.click(Rig.panel,"Power good"));
		String summary=Rig.summary();
		assertTrue(summary.contains("<gpio test=\"PWR\" pass=\"false\" />") && summary.contains("<gpio test=\"PWR_GOOD\" pass=\"true\" />"));
		assertEquals(BitSet.valueOf(new long[]{1L<<30}),BitSet.valueOf(Rig.board(ScaDepp.ADDRESS,ScaDepp.GPIO,4)));
	}

	@Test
	void getAdcWritesReadingsAndPlot() throws Exception {
		// A first argument of 0 is refused, while 3 is accepted with the same other arguments.
		assertEquals("FAIL|TesterSequence.getAdc()|Invalid argument",TesterSequence.getAdc(new String[]{"0","31","0","10","100","true"}));
		assertEquals("OK|TesterSequence.getAdc()",TesterSequence.getAdc(new String[]{"3","31","0","10","100","true"}));
		Path adc;
		try (var files=Files.list(TesterSequence.testDirectory)) {
			adc=files.filter(f->f.getFileName().toString().startsWith("adc-")).findFirst().get();
		}
		// Five lines: a header echoing arguments 31, 0 and 10, the column names adc0,adc1,...,
		// then three rows of readings, the last starting 1000,1037,1074.
		List<String> lines=Files.readAllLines(adc);
		assertEquals(5,lines.size());
		assertEquals("31,0.000000,10.000000",lines.get(0));
		assertTrue(lines.get(1).startsWith("adc0,adc1,") && lines.get(4).startsWith("1000,1037,1074,"));
		assertTrue(Files.size(TesterSequence.testDirectory.resolve("adc.png"))>0);
	}

	@Test
	void clarosAndSpiTestGoThroughTheSca() throws Exception {
		PdmdbModuleTester.prefs.put("claro.config","0102030405060708090a");
		// The configured bytes reach SPI data with the first two repeated after the tenth; slave
		// select reads 2 after argument 1.
		assertEquals("OK|TesterSequence.configureClaros|Verify:OK",TesterSequence.configureClaros(new String[]{"1"}));
		assertEquals(2,Rig.board(ScaDepp.ADDRESS,ScaDepp.SPI_SS,1)[0]);
		assertArrayEquals(new byte[]{1,2,3,4,5,6,7,8,9,10,1,2},Rig.board(ScaDepp.ADDRESS,ScaDepp.SPI_DATA,12));
		// SPI test leaves 8,9,16,17 at SPI_DATA+8 and writes eight ss records, the first with 80
		// toggles and 80 clocks.
		assertEquals("OK|TesterSequence.spiTest",Rig.click(Rig.panel,"SPI test"));
		assertArrayEquals(new byte[]{8,9,16,17},Rig.board(ScaDepp.ADDRESS,ScaDepp.SPI_DATA+8,4));
		String summary=Rig.summary();
		assertEquals(8,Rig.count(summary,"<ss index="));
		assertTrue(summary.contains("<spi>\n  <ss index=\"0\" toggles=\"80\" clocks=\"80\" />"));
	}
}
