package cbsw.lhcb.pdmdb;

import java.util.ArrayList;

/**
 * The PDMDB behind the master link: three DTMs, their ECs and the SCA.
 */
public class PdmdbMaster {
	public static PdmdbMaster pdmdbMaster;
	public ArrayList<DtmControl> dtmList=new ArrayList<>();
	public ArrayList<EcControl> ecList=new ArrayList<>();
	public ScaDepp sca;

	public PdmdbMaster(MuDaqIo io) {
		pdmdbMaster=this;
		for (int dtm=0;dtm<3;dtm++) {
			dtmList.add(new DtmControl(io,dtm));
			ecList.add(new EcControl(dtm));
		}
		sca=new ScaDepp(io);
	}
}
