package com.callelia.util.SocketInvoke.example;

import com.callelia.util.SocketInvoke.Host;
import com.callelia.util.SocketInvoke.HostInvokeProcessor;
import com.callelia.util.SocketInvoke.ProxyClient;
import com.callelia.util.SocketInvoke.protocol.type.SocketInvokeMethodVersion;

import java.net.InetAddress;

/**
 * Starts a host on loopback at the port given first, calls it through a proxy with each word given
 * after the port, prints what the host computed and shuts the host down.
 */
public class Example {

	public interface Words {
		@SocketInvokeMethodVersion(1)
		String reverse(String word);

		@SocketInvokeMethodVersion(1)
		int length(String word);
	}

	public static class WordsImpl implements Words {
		@Override
		public String reverse(String word) {
			return new StringBuilder(word).reverse().toString();
		}

		@Override
		public int length(String word) {
			return word.length();
		}
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		InetAddress loopback = InetAddress.getLoopbackAddress();
		Host.getInstanceOnPort(port, loopback);
		try {
			HostInvokeProcessor.registerImplementation(Words.class, WordsImpl.class);
			ProxyClient.setConnection(loopback.getHostAddress(), port);
			Words words = ProxyClient.proxy(Words.class);
			for (int i = 1; i < args.length; i++) {
				System.out.println(args[i] + " -> " + words.reverse(args[i]) + " (" + words.length(args[i]) + " letters)");
			}
		} finally {
			Host.shutdownOnPort(port, loopback);
		}
	}
}
