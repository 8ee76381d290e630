package cbsw.lhcb.pdmdb;

/**
 * A GBTx of a DTM, on MGT 2+2*dtm+gbtx.
 */
public class GbtxControl extends GbtxParent {
	public int dtm;
	public int mgt;

	public GbtxControl(MuDaqIo io,int dtm,int gbtx) {
		super(io,ADDRESS+2+2*dtm+gbtx,gbtx);
		this.dtm=dtm;
		mgt=2+2*dtm+gbtx;
	}
}
