package cbsw.lhcb.pdmdb;

import static org.junit.jupiter.api.Assertions.*;

import java.util.BitSet;

import org.junit.jupiter.api.Test;

class MuDaqTest extends Rig {
	@Test
	void configureResetAndMgtSettingsReachTheCfgBlock() throws Exception {
		// The preference is set only for this click and removed after it. The loop below shows
		// bits 4n+2 and 4n+3 set for n 0 to 6, while the eighth pair, bits 30 and 31, has 30 set
		// and 31 clear.
		PdmdbModuleTester.prefs.putBoolean("mgt.7.txon",false);
		assertEquals("OK|TesterSequence.configureMuDaq",Rig.click(Rig.panel,"Configure MuDaq"));
		PdmdbModuleTester.prefs.remove("mgt.7.txon");
		BitSet cfg=BitSet.valueOf(Rig.board(MuDaq.CFG_ADDRESS,0,8));
		for (int n=0;n<7;n++)
			assertTrue(cfg.get(4*n+2) && cfg.get(4*n+3));
		assertTrue(cfg.get(30) && !cfg.get(31));
		// Bits 44 to 47 together read as the value 1.
		assertEquals(BitSet.valueOf(new long[]{1}),cfg.get(44,48));
		// After these two calls, bit 14 is set and bit 15 is clear (4*3+2, 4*3+3), and bit 21 is
		// set while bit 20 is clear (4*5+1, 4*5+0).
		assertEquals("OK|TesterSequence.setMgtOnOff()",TesterSequence.setMgtOnOff(new String[]{"3","0","1"}));
		assertEquals("OK|TesterSequence.setMgtReset()",TesterSequence.setMgtReset(new String[]{"5","1","0"}));
		cfg=BitSet.valueOf(Rig.board(MuDaq.CFG_ADDRESS,0,8));
		assertTrue(cfg.get(14) && !cfg.get(15) && cfg.get(21) && !cfg.get(20));
		assertEquals("OK|TesterSequence.resetMuDaq()",Rig.click(Rig.panel,"Reset MuDaq"));
		assertFalse(BitSet.valueOf(Rig.board(MuDaq.CFG_ADDRESS,0,8)).get(42));
	}

	@Test
	void masterLinkChecksA5FsmAndHeader() throws Exception {
		// The IC path leaves 0xa5 at offset 365 and records the GBTx id with gbtxState 18 in the
		// summary.
		assertEquals("OK|TesterSequence.configureMasterLink()|TCM.GBTX|0x0a0b0c0d",Rig.click(Rig.panel,"Master link IC"));
		assertEquals(0xa5,Rig.board(GbtxParent.ADDRESS,365,1)[0]&0xFF);
		assertTrue(Rig.summary().contains("<tcm testerModule=\"tcm\" gbtxId=\"0a0b0c0d\" gbtxState=\"18\" />"));
		// configureMasterLink fails as NOT_IDLE and reports FSM=10 when 0x10 sits at offset 399;
		// putting back 0x18 lets the next call pass that check.
		Rig.poke(GbtxParent.ADDRESS,399,0x10);
		assertEquals("FAIL|TesterSequence.configureMasterLink()|NOT_IDLE|FSM=10",TesterSequence.configureMasterLink(new String[]{"i2c"}));
		Rig.poke(GbtxParent.ADDRESS,399,0x18);
		// With the FSM byte restored, a status byte of 0x07 fails the header check while 0x05
		// passes; 0x05 is left in place.
		Rig.poke(MuDaq.STATUS_ADDRESS,0,0x07);
		assertEquals("FAIL|TesterSequence.configureMasterLink()|HEADER_INVALID",TesterSequence.configureMasterLink(new String[]{"i2c"}));
		Rig.poke(MuDaq.STATUS_ADDRESS,0,0x05);
		assertEquals("OK|TesterSequence.configureMasterLink()|TCM.GBTX|0x0a0b0c0d",Rig.click(Rig.panel,"Master link I2C"));
	}

	@Test
	void fusingStaysBehindTheExpiredToken() throws Exception {
		TesterSequence.configureMasterLink(new String[]{"i2c"});
		// Without "enable", fusing is skipped with OK. With "enable", the outcome follows the
		// EFUSE_ENABLE byte: at 0 the expired-token message comes back and the byte stays 0, 3
		// fails and 7 passes, and each reply echoes the byte.
		assertEquals("OK|TesterSequence.fuseMasterGbtx()|Fusing skipped. Not enabled.",Rig.click(Rig.panel,"Fuse master GBTx"));
		assertEquals("FAIL|TesterSequence.fuseMasterGbtx()|Fusing skipped. Fusing token has expired.",TesterSequence.fuseMasterGbtx(new String[]{"enable"}));
		assertEquals(0,Rig.board(GbtxParent.ADDRESS,GbtxParent.EFUSE_ENABLE,1)[0]);
		Rig.poke(GbtxParent.ADDRESS,GbtxParent.EFUSE_ENABLE,3);
		assertEquals("FAIL|TesterSequence.fuseMasterGbtx()|efuse.update.enable=3",TesterSequence.fuseMasterGbtx(new String[]{"enable"}));
		Rig.poke(GbtxParent.ADDRESS,GbtxParent.EFUSE_ENABLE,7);
		assertEquals("OK|TesterSequence.fuseMasterGbtx()|efuse.update.enable=7",TesterSequence.fuseMasterGbtx(new String[]{"enable"}));
		// Reset to 0, the value the byte had at the start of this test.
		Rig.poke(GbtxParent.ADDRESS,GbtxParent.EFUSE_ENABLE,0);
	}

	@Test
	void bitErrorCountsAndFlips() throws Exception {
		// 0xc0 is planted at status offset 0x3f before the four buttons run in order; the summary
		// then holds 12 bitErrors records and a flips list for dtm 2, gbtx 1 ending in ovfl.
		Rig.poke(MuDaq.STATUS_ADDRESS,0x3f,0xc0);
		assertEquals("OK|TesterSequence.prepareBER",Rig.click(Rig.panel,"Prepare BER"));
		assertEquals("OK|TesterSequence.getBER",Rig.click(Rig.panel,"Read BER"));
		assertEquals("OK|TesterSequence.countBitErrors()",Rig.click(Rig.panel,"Count bit errors"));
		assertEquals("OK|TesterSequence.bitflipSummary()",Rig.click(Rig.panel,"Bit flips"));
		String summary=Rig.summary();
		assertEquals(12,Rig.count(summary,"<bitErrors "));
		assertEquals(2,Rig.count(summary,"<bitErrors testerModule=\"dtm0\" gbtx=\"1\" eport0=\"0\" eport1=\"0\" eport2=\"36864\" "));
		assertTrue(summary.contains("<gbtx dtm=\"0\" gbtx=\"0\" flips=\"0,0,0,0,3,0,0,0,0,0,0,0,0,0\" />"));
		assertTrue(summary.contains("<gbtx dtm=\"2\" gbtx=\"1\" flips=\"0,0,0,0,0,0,0,0,0,0,0,0,0,ovfl\" />"));
	}
}
