/*
 * Checks the DTM steps of the sequence, either by pressing buttons by label on Rig.panel or by
 * calling TesterSequence handlers directly. It then compares the returned status text, the ids
 * kept in PdmdbModuleTester.dtmGbtxId, the summary XML and the bytes Rig.board reports at the
 * MuDaq register blocks.
 */
package cbsw.lhcb.pdmdb;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;

class DtmTest extends Rig {
	@Test
	void configureDtmRecordsBothGbtxIds() throws Exception {
		// startsWith lets trailing fields vary; each GBTx must report OK, its fuse serial and
		// power-up state 18.
		assertTrue(Rig.click(Rig.panel,"Configure DTM1").startsWith("OK|TesterSequence.configureDtm|DTM1.GBTX0|OK|0a0b0c03|18|gbtHeader=05|DTM1.GBTX1|OK|0a0b0c04|18"));
		assertArrayEquals(new String[]{"0a0b0c03","0a0b0c04"},PdmdbModuleTester.dtmGbtxId[1]);
		assertTrue(Rig.summary().contains("<dtm testerModule=\"dtm1\" gbtx0Id=\"0a0b0c03\" gbtx0State=\"18\" gbtx1Id=\"0a0b0c04\" gbtx1State=\"18\" />"));
	}

	@Test
	void trainEportsRecordsThePhases() throws Exception {
		assertEquals("OK|TesterSequence.trainEports",Rig.click(Rig.panel,"Train DTM0 e-ports"));
		String summary=Rig.summary();
		assertTrue(summary.matches("(?s).*gbtx=\"0\" .*egroup0Eport0=\"0\" egroup0Eport4=\"10\" .*egroup3Eport0=\"12\" egroup3Eport4=\"6\" .*"));
		assertTrue(summary.matches("(?s).*gbtx=\"1\" .*egroup0Eport0=\"1\" egroup0Eport4=\"11\" .*"));
		assertEquals(0,Rig.board(DtmControl.ADDRESS,0,1)[0]);
		// Block ADDRESS+2 is DTM0 GBTx0; after the 0xFF pulse, its seven training enables must
		// hold the configured bytes, which here are all zero.
		assertArrayEquals(new byte[7],Rig.board(GbtxParent.ADDRESS+2,GbtxParent.TRAIN,7));
	}

	@Test
	void programFpgaSendsTheBitstreamAndStoresTheDnaOnce() throws Exception {
		Path bitstream=Files.write(Rig.data.resolve("dtm.bit"),new byte[]{1,2,3,4,5});
		// programFpga records into currentElement, so a fresh pdmdb element is supplied.
		TesterSequence.currentElement=DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("pdmdb");
		assertEquals("OK|TesterSequence.programFpga",TesterSequence.programFpga(new String[]{"2",bitstream.toString()}));
		// Block ADDRESS+2 is the FPGA of DTM2, and the file's bytes must arrive unchanged at its
		// bitstream offset.
		assertArrayEquals(new byte[]{1,2,3,4,5},Rig.board(XilS7Control.ADDRESS+2,XilS7Control.BITSTREAM,5));
		assertTrue(Rig.summary().matches("(?s).*<fpga testerModule=\"dtm2\" .*dna=\"0123456789abcde2\" .*"));
		// Changing the DNA on the board must not alter the DNA already recorded for DTM2.
		Rig.poke(XilS7Control.ADDRESS+2,XilS7Control.DNA,0xff);
		TesterSequence.programFpga(new String[]{"2"});
		assertEquals("0123456789abcde2",TesterSequence.currentElement.getAttribute("fpga2"));
		Rig.poke(XilS7Control.ADDRESS+2,XilS7Control.DNA,0x01);
		// With a missing bitstream file, the step logs the error from XilS7Control.program and
		// leaves its status field empty.
		PdmdbModuleTester.prefs.put("fpga.bitstream","missing.bit");
		Rig.click(Rig.panel,"Program FPGA DTM0");
		assertTrue(TesterSequence.textArea.getText().contains("XilS7Control.program()|java.nio.file.NoSuchFileException: missing.bit"));
		assertEquals("",Rig.status(Rig.panel,"Program FPGA DTM0"));
	}

	@Test
	void signalAndSeafTestsReachTheDtmRegisters() throws Exception {
		assertEquals("OK|TesterSequence.pdSignalTest()|1234|1234",Rig.click(Rig.panel,"PD signals DTM0"));
		assertArrayEquals(new byte[]{0x12,0x34},Rig.board(DtmControl.ADDRESS,16,2));
		assertArrayEquals(new byte[]{-1,-1},Rig.board(DtmControl.ADDRESS,32,2));
		assertEquals("OK|TesterSequence.seafTest",Rig.click(Rig.panel,"SEAF test"));
		assertEquals(1,Rig.board(DtmControl.ADDRESS+2,1,1)[0]);
		// -1 is the byte 0xFF, so every slave select bit ends up set.
		assertEquals(-1,Rig.board(ScaDepp.ADDRESS,ScaDepp.SPI_SS,1)[0]);
		assertEquals("OK|TesterSequence.seafTest",Rig.click(Rig.panel,"SEAF shorts DTM0"));
		assertEquals(2,Rig.board(DtmControl.ADDRESS,0,1)[0]);
	}
}
