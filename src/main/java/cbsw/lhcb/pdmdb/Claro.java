package cbsw.lhcb.pdmdb;

import java.util.HexFormat;

/**
 * A CLARO front-end chip: 10 bytes of SPI configuration.
 */
public class Claro {
	private int index;

	public Claro(int index) {
		this.index=index;
	}

	/*
	 * Its 10 bytes, the configuration from prefs or a test pattern, into the SCA tx buffer.
	 */
	public void prepareSpi(boolean configuration) {
		byte[] bytes=new byte[10];
		if (configuration)
			bytes=HexFormat.of().parseHex(PdmdbModuleTester.prefs.get("claro.config","00000000000000000000"));
		else
			for (int i=0;i<10;i++)
				bytes[i]=(byte)(16*index+i);
		System.arraycopy(bytes,0,ScaDepp.staticThis.txBuffer,10*index,10);
	}
}
