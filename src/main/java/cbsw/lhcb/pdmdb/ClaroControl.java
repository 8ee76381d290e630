package cbsw.lhcb.pdmdb;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The 8 CLAROs of an EC, configured in one SPI transfer through the SCA.
 */
public class ClaroControl {
	private int ec;
	public ArrayList<Claro> claros=new ArrayList<>();

	public ClaroControl(int ec) {
		this.ec=ec;
		for (int i=0;i<8;i++)
			claros.add(new Claro(i));
	}

	/*
	 * Write every CLARO and compare what comes back.
	 */
	public String configure() {
		ScaDepp sca=ScaDepp.staticThis;
		sca.setSpiSs(1<<ec);
		sca.allocateTxRxBuffers(10*claros.size());
		for (Claro claro:claros)
			claro.prepareSpi(true);
		sca.putBytes(0,true);
		return Arrays.equals(sca.txBuffer,sca.rxBuffer)?"OK":"FAIL";
	}
}
