package cbsw.lhcb.pdmdb;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class ScanTest extends Rig {
	@Test
	void eyeScanWritesDataSvgAndQuality() throws Exception {
		// The eye file is a name line followed by 1024 rows of four numbers. The call with
		// arguments 1, 1, 1000 returns FAIL with the same quality of 896.
		assertEquals("OK|TesterSequence.doEyeScan({0,1})|Quality=896",Rig.click(Rig.panel,"Eye scan 0"));
		List<String> data=Files.readAllLines(TesterSequence.eyeScanDataDirectory.resolve("eyeScan-0.txt"));
		assertEquals(List.of("eye0","0,0,65536,400","0,1,65536,401"),data.subList(0,3));
		assertEquals(1025,data.size());
		String svg=Files.readString(TesterSequence.testDirectory.resolve("eye0.svg"));
		assertTrue(svg.startsWith("<?xml") && Rig.count(svg,"<rect")>=1024);
		assertEquals("FAIL|TesterSequence.doEyeScan({1,1})|Quality=896",TesterSequence.doEyeScan(new String[]{"1","1","1000"}));
		assertTrue(Rig.summary().contains("<eye id=\"eye0\" binsWithoutErrors=\"896\" />"));
	}

	@Test
	void dacAndPhaseScansWriteAFileAndPlotPerGbtx() throws Exception {
		assertEquals("OK|TesterSequence.doDacScan()",Rig.click(Rig.panel,"DAC scan"));
		assertEquals("OK|TesterSequence.doPhaseScan()",Rig.click(Rig.panel,"Phase scan"));
		Path dac=TesterSequence.testDirectory.resolve("DacScanData"),phase=TesterSequence.testDirectory.resolve("PhaseScanData");
		for (int dtm=0;dtm<3;dtm++)
			for (int gbtx=0;gbtx<2;gbtx++) {
				// Each DAC file has 66 lines and each phase file 17, so row 65 below is the last
				// DAC row.
				assertEquals(66,Files.readAllLines(dac.resolve("dacScan."+dtm+"."+gbtx+".dat")).size());
				assertEquals(17,Files.readAllLines(phase.resolve("phaseScan."+dtm+"."+gbtx+".dat")).size());
				assertTrue(Files.exists(TesterSequence.testDirectory.resolve("phaseScan."+dtm+"."+gbtx+".png")));
			}
		List<String> rows=Files.readAllLines(dac.resolve("dacScan.0.1.dat"));
		assertEquals("DAC_SCAN,0,63,1",rows.get(0));
		assertEquals("0,0,36864,0,0,0,0,0,0,0,0,0,0,0",rows.get(65));
		// Checks the phase byte left in block GbtxParent.ADDRESS+3 and the first byte of block
		// DtmControl.ADDRESS+1 after both scans.
		assertEquals(14,Rig.board(GbtxParent.ADDRESS+3,ScanControl.PHASE,1)[0]);
		assertEquals(0,Rig.board(DtmControl.ADDRESS+1,0,1)[0]);
		// Once the test directory is ended, the DAC scan is skipped with "output not enabled".
		close();
		assertEquals("OK|TesterSequence.doDacScan()|No scan - output not enabled",TesterSequence.doDacScan(new String[0]));
	}
}
