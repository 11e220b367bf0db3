/*
 * Connects over TCP to a server on localhost port 12000, sends subscriptions from a background
 * thread and measures on the main thread how fast lines come back. The writer thread sends a hello
 * line, then one "+i:i:" line for each of TOPICS_COUNT topics. The main thread reads until the
 * stream ends, prints interval and cumulative throughput every 100000 lines, and then closes the
 * socket.
 */
package com.fenvetro.rtd.example;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class RtdTestClient {
	public static final int TOPICS_COUNT = 100000;
	public static NumberFormat nf = new DecimalFormat("###.###");

	public static void main(String[] args) throws IOException {
		Socket clientSocket = new Socket("localhost", 12000);

		if (clientSocket.isConnected()) {
			clientSocket.setReceiveBufferSize(8192);
			final BufferedReader fromServer = new BufferedReader(
					new InputStreamReader(clientSocket.getInputStream()));

			clientSocket.setSendBufferSize(8192);
			final BufferedWriter toServer = new BufferedWriter(
					new OutputStreamWriter(clientSocket.getOutputStream()));

			clientSocket.setTcpNoDelay(true);
			clientSocket.setPerformancePreferences(0, 1, 2);

			// send subscriptions
			Thread inThread = new Thread() {
				public void run() {
					try {
						// The server sends nothing until the client says hello.
						toServer.write("hello 1.1\n");
						for (int i = 0; i < TOPICS_COUNT; i++) {
							toServer.write("+" + i + ":" + i + ":\n");
							// The test is true at i = 0, so the hello line and the first
							// subscription go out at once; after that the lines are sent in
							// batches of 1000, each followed by a 5 ms pause.
							if (i % 1000 == 0) {
								toServer.flush();
								Thread.sleep(5);
							}
						}
						// Sends the lines written after the last multiple of 1000, which are
						// topics 99001 to 99999.
						toServer.flush();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
			inThread.start();

			// receive records and report throughput
			int cnt = 0;
			final long start = System.currentTimeMillis();
			long last = System.currentTimeMillis();
			long total_bytes = 0;
			long last_bytes = 0;
			String line = fromServer.readLine();
			while (line != null) {
				cnt++;
				line = fromServer.readLine();
				if (line == null) {
					break;
				}
				// Adds characters per line, without the line terminator, so the rates count
				// decoded characters.
				total_bytes += line.length();
				if (cnt % 100000 == 0) {
					final long last_time = System.currentTimeMillis();
					long time = last_time - last;
					// Subtracting last_bytes limits the count to this 100000-line window.
					long rcvdKb = (total_bytes - last_bytes) / 1024;
					// 2048 KB in 1000 ms gives 2048*8*1000.0/1000/1024 = 16.0.
					double speed = rcvdKb * 8 * 1000.0 / time / 1024;
					System.out.println("Readed " + cnt + " lines (" + rcvdKb
							+ " kb) in " + time + " ms " + speed
							+ " MBits/sec");
					// Computed in double, so rates under 1 Mbit/s keep their fraction.
					double total_speed_mbit = total_bytes * 8 * 1000.0
							/ (last_time - start) / 1024 / 1024;
					System.out.println("total average speed: " + nf.format(total_speed_mbit));
					// Moves the window baseline so that the next interval report covers only new
					// lines.
					last = last_time;
					last_bytes = total_bytes;
				}
			}
		}
		clientSocket.close();
	}
}
