package cbsw.lhcb.pdmdb;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Eye scans of the MuDaq receivers through their DRP ports: the eye is selected at 0, the offsets
 * set at 4, the sample count read at 8 and the error count of point (h,v) at 0x1000+4*(32*h+v).
 */
public class DrpPanel {
	static final int ADDRESS=0x50,EYE=0,OFFSETS=4,SAMPLES=8,ERRORS=0x1000;
	public static DrpPanel staticThis;
	private MuDaqIo io;

	public DrpPanel(MuDaqIo io) {
		this.io=io;
		staticThis=this;
	}

	public void eyeScanPrepare(int eye) throws IOException {
		io.put(ADDRESS,EYE,new byte[]{(byte)eye});
	}

	/*
	 * Returns [samples, errors] of one point.
	 */
	public ArrayList<Integer> eyeScanDo(int h,int v,int verticalStep) throws IOException {
		io.put(ADDRESS,OFFSETS,new byte[]{(byte)h,(byte)(v*verticalStep)});
		byte[] samples=new byte[4],errors=new byte[4];
		io.get(ADDRESS,SAMPLES,samples);
		io.get(ADDRESS,ERRORS+4*(32*h+v),errors);
		return new ArrayList<>(List.of(ByteBuffer.wrap(samples).getInt(),ByteBuffer.wrap(errors).getInt()));
	}
}
