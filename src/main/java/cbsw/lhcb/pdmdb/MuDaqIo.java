package cbsw.lhcb.pdmdb;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * TCP link to the MuDaq board. A request is 'W' or 'R', the block address, the offset and the
 * length, then the data for W. The board answers R with length bytes.
 */
public class MuDaqIo {
	private DataInputStream in;
	private DataOutputStream out;

	public MuDaqIo(String host,int port) throws IOException {
		Socket socket=new Socket(host,port);
		in=new DataInputStream(socket.getInputStream());
		socket.setTcpNoDelay(true);
		out=new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}

	public synchronized void put(int address,int offset,byte[] data) throws IOException {
		request('W',address,offset,data.length);
		out.write(data);
		out.flush();
	}

	public synchronized void get(int address,int offset,byte[] data) throws IOException {
		request('R',address,offset,data.length);
		out.flush();
		in.readFully(data);
	}

	private void request(char type,int address,int offset,int length) throws IOException {
		out.writeByte(type);
		out.writeInt(address);
		out.writeInt(offset);
		out.writeInt(length);
	}
}
