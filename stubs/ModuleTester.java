// Stand-in for the module tester jig, which is hardware and absent here. It takes lines
// COMMAND|arg|... over TCP and answers each with the lines of its data file whose second field is
// COMMAND, each led by <seq>|, where seq counts the commands received on the connection from 1;
// a command the file lacks is answered <seq>|FAIL|COMMAND|unknown command.
// Run: java stubs/ModuleTester.java [port, default 50001] [data, default stubs/module-tester.txt]
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class ModuleTester {
	public static void main(String[] args) throws IOException {
		int port=args.length>0?Integer.parseInt(args[0]):50001;
		List<String> responses=Files.readAllLines(Path.of(args.length>1?args[1]:"stubs/module-tester.txt"));
		ServerSocket server=new ServerSocket(port,50,InetAddress.getLoopbackAddress());
		System.out.println("Module tester stand-in on port "+port);
		while (true) {
			try (Socket socket=server.accept();
				BufferedReader in=new BufferedReader(new InputStreamReader(socket.getInputStream()));
				PrintWriter out=new PrintWriter(socket.getOutputStream(),true)) {
				String line;
				for (int seq=1;(line=in.readLine())!=null;seq++) {
					System.out.println("< "+line);
					String command=line.split("\\|")[0];
					boolean known=false;
					for (String response:responses) {
						String[] field=response.split("\\|");
						if (field.length>1 && field[1].equals(command)) {
							out.println(seq+"|"+response);
							known=true;
						}
					}
					if (!known)
						out.println(seq+"|FAIL|"+command+"|unknown command");
				}
			} catch (IOException e) {
				System.out.println(e);
			}
		}
	}
}
