// Stand-in for the MuDaq readout board, which is hardware and absent here. It is a memory behind
// the board's TCP protocol: 'W' or 'R', int block address, int offset, int length, then the bytes
// for W; R is answered with length bytes. Writes are stored, reads return what is stored (0 where
// nothing is), and a text file preloads the board's power-up state. Each access is printed.
// Run: java stubs/MuDaqBoard.java [port, default 50000] [preload, default stubs/mudaq-preload.txt]
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;

public class MuDaqBoard {
	static HashMap<Integer,byte[]> memory=new HashMap<>();

	static synchronized void write(int address,int offset,byte[] data) {
		byte[] block=memory.getOrDefault(address,new byte[0]);
		if (block.length<offset+data.length)
			block=Arrays.copyOf(block,offset+data.length);
		System.arraycopy(data,0,block,offset,data.length);
		memory.put(address,block);
	}

	static synchronized byte[] read(int address,int offset,int length) {
		byte[] block=memory.getOrDefault(address,new byte[0]);
		byte[] data=new byte[length];
		if (offset<block.length)
			System.arraycopy(block,offset,data,0,Math.min(length,block.length-offset));
		return data;
	}

	public static void main(String[] args) throws IOException {
		int port=args.length>0?Integer.parseInt(args[0]):50000;
		for (String line:Files.readAllLines(Path.of(args.length>1?args[1]:"stubs/mudaq-preload.txt"))) {
			String[] field=line.split("#")[0].trim().split("\\s+");
			if (field.length==3)
				write(Integer.decode(field[0]),Integer.decode(field[1]),HexFormat.of().parseHex(field[2]));
		}
		ServerSocket server=new ServerSocket(port,50,InetAddress.getLoopbackAddress());
		System.out.println("MuDaq stand-in on port "+port);
		while (true) {
			Socket socket=server.accept();
			new Thread(()->serve(socket)).start();
		}
	}

	static void serve(Socket socket) {
		try (DataInputStream in=new DataInputStream(socket.getInputStream());
			DataOutputStream out=new DataOutputStream(socket.getOutputStream())) {
			while (true) {
				char type=(char)in.readByte();
				int address=in.readInt(),offset=in.readInt(),length=in.readInt();
				byte[] data=new byte[length];
				if (type=='W') {
					in.readFully(data);
					write(address,offset,data);
				} else {
					data=read(address,offset,length);
					out.write(data);
					out.flush();
				}
				System.out.printf("%c 0x%x 0x%x %s%s%n",type,address,offset,HexFormat.of().formatHex(data,0,Math.min(length,32)),length>32?"...":"");
			}
		} catch (EOFException e) {
		} catch (IOException e) {
			System.out.println(e);
		}
	}
}
