/*
 * Serves one connected client over a socket with a line-based UTF-8 text protocol, using a reader
 * thread and a sender thread. The constructor sets up the socket and streams and starts only the
 * reader. The sender starts when the client's first "hello" line moves the state from HANDSHAKE to
 * WORKING. The reader turns client lines into listener calls. Values passed to updateTopic go
 * through the shared queue to the sender, which writes them as "id=value" lines and sends a bare
 * newline as a heartbeat when idle. Either thread ending calls shutdown, which closes the socket
 * once and reports detached.
 */
package com.fenvetro.rtd.impl.client;

import com.fenvetro.logging.Logging;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

public class ClientTalker {
    private static final Logging log = Logging.getLogging(ClientTalker.class);
    /**
     * Shared by all instances; getAndIncrement gives each talker a distinct number starting at 0,
     * which appears in toString and in both thread names.
     */
    private static AtomicInteger threadInitNumber = new AtomicInteger(0);

    private static int nextThreadNum() {
        return threadInitNumber.getAndIncrement();
    }

    /**
     * attached, subscribed and unsubscribed are called on the reader thread; detached is called on
     * whichever thread first runs shutdown.
     */
    public static interface ClientEventListener {
        void attached(ClientTalker client);

        void subscribed(ClientTalker client, int topic_id, String topic_name);

        void unsubscribed(ClientTalker client, int topic_id);

        void detached(ClientTalker client);
    }

    private Socket socket;

    /**
     * The socket sizes are buffer hints in bytes. The sender's char buffer is WRITER_SIZE * 8 =
     * 131072 chars. READER_SIZE bounds one incoming line to 32767 chars plus its newline.
     */
    public static final int SEND_BUFFER_SIZE = 65536;
    public static final int WRITER_SIZE = 16384;

    public static final int RECEIVE_BUFFER_SIZE = 32768;
    public static final int READER_SIZE = 32768;

    public static final String CHARSET_NAME = "UTF-8";

    public ClientTalker(Socket clientSocket, ClientEventListener listener) {
        this.socket = clientSocket;
        try {
            // If setting an option fails, the remaining options are skipped and the socket keeps
            // its defaults; no-delay lets short update lines go out without waiting to be merged.
            this.socket.setSendBufferSize(SEND_BUFFER_SIZE);
            this.socket.setReceiveBufferSize(RECEIVE_BUFFER_SIZE);
            this.socket.setTcpNoDelay(true);
            this.socket.setKeepAlive(true);
        } catch (SocketException e) {
            // ignore
        }
        this.listener = listener;
        this.clientNumber = nextThreadNum();
        // Set before the reader starts, so the first hello the reader sees is able to start the
        // sender.
        connection_state = State.HANDSHAKE;
        try {
            OutputStreamWriter writer = new OutputStreamWriter(socket.getOutputStream(), CHARSET_NAME);
            InputStreamReader reader = new InputStreamReader(socket.getInputStream(), CHARSET_NAME);

            // The sender is created here but started only by startSenderThread; daemon threads do
            // not keep the JVM running.
            senderThread = new SenderThread(this.clientNumber, writer);
            senderThread.setDaemon(true);

            readerThread = new ReaderThread(this.clientNumber, reader);
            readerThread.setDaemon(true);
            readerThread.start();

        } catch (IOException e) {
            // If the streams cannot be opened, the reader never starts, so shutdown reports
            // detached without any attached call; the debug line below still runs.
            log.warn(this.toString() + ": initialization error: " + e.getMessage());
            shutdown();
        }

        log.debug(this + " connected with " + socket.getRemoteSocketAddress().toString());
    }

    private enum State {HANDSHAKE, WORKING, STOPPED}

    /**
     * Stop flag checked by both thread loops; it is volatile so a change made on one thread is
     * seen by the others.
     */
    private volatile boolean running = true;
    private ClientEventListener listener;
    /**
     * Written by the reader on hello and read once by the sender when it starts.
     */
    private volatile String version_string = null;
    private volatile State connection_state = State.STOPPED;

    private SenderThread senderThread;

    private ReaderThread readerThread;

    private int clientNumber;

    private void startSenderThread() {
        // Only the first hello starts the sender; a later one only updates the version.
        if (connection_state == State.HANDSHAKE) {
            connection_state = State.WORKING;
            this.senderThread.start();
        }
    }

    /**
     * The unlocked check skips locking once stopped, and the second check under the lock lets only
     * one caller close the socket and call detached. Closing the socket ends the reader's blocked
     * read with an exception; the sender sees the flag when its park returns.
     */
    public void shutdown() {
        if (running) {
            synchronized (this) {
                if (running) {
                    running = false;
                    connection_state = State.STOPPED;
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                    if (listener != null)
                        listener.detached(this);
                }
            }
        }
    }

    /**
     * Filled by updateTopic and drained by the sender; the in_queue flag keeps each holder in it
     * at most once.
     */
    ConcurrentLinkedQueue<TopicHolder> queue = new ConcurrentLinkedQueue<TopicHolder>();

    /**
     * Maps a client topic id to its holder, so repeated updates reuse one holder and only its
     * latest value is sent.
     */
    Map<Integer/*topic_id*/, TopicHolder> topics = new HashMap<Integer/*topic_id*/, TopicHolder>();

    /**
     * Coalesces updates: the holder is queued only if it is not already queued. The sender is
     * unparked each time; if it is not parked yet, its next park returns at once.
     */
    public void updateTopic(int clientTopicId, String value) {
        TopicHolder topicHolder = topics.get(clientTopicId);
        if (topicHolder == null) {
            topicHolder = new TopicHolder(clientTopicId, value);
            topics.put(clientTopicId, topicHolder);
        } else {
            topicHolder.setValue(value);
        }
        // The sender clears in_queue before it reads the value. An update that finds the flag
        // still set is therefore sent in that pass, and one that comes after the clear queues the
        // holder again.
        if (!topicHolder.isIn_queue()) {
            topicHolder.in_queue = true;
            queue.add(topicHolder);
            LockSupport.unpark(senderThread);
        }
    }

    @Override
    public String toString() {
        // For example "ClientTalker0" for the first talker created.
        return this.getClass().getSimpleName() + clientNumber;
    }

    private class SenderThread extends Thread {
        private char[] buf = new char[WRITER_SIZE * 8];
        private int buf_size = 0;
        private OutputStreamWriter writer;

        private SenderThread(int client_number, OutputStreamWriter writer) {
            super("ClientSender#" + client_number);
            this.writer = writer;
        }

        @Override
        public void run() {
            try {
                // A server hello is written only when the trimmed version is exactly "1.1", before
                // any update.
                if ("1.1".equals(version_string))
                    writeServerHello();
                while (running && socket.isConnected() && !socket.isClosed()) {
                    TopicHolder cmd = queue.poll();
                    // With nothing queued it writes an empty line as a keep-alive, the same form
                    // processLine accepts from the client.
                    if (cmd == null) {
                        writeHeartbit();
                    } else {
                        // Drains all queued holders into the char buffer and flushes once in
                        // writeFinish.
                        while (cmd != null) {
                            cmd.in_queue = false;
                            // update message: <topic_id>=<value>\n
                            writeUpdate(cmd.getTopicIdAsString());
                            writeUpdate("=");
                            writeUpdate(cmd.getValue());
                            writeUpdate("\n");
                            cmd = queue.poll();
                        }
                        writeFinish();
                    }
                    // Parks only when nothing is queued, so a holder added during the drain is
                    // handled at once. A wake-up that finds the queue empty sends one more
                    // heartbeat.
                    if (queue.isEmpty()) {
                        // Parks for at most 30 s (30000000000 ns), or until updateTopic unparks it.
                        LockSupport.parkNanos(this, 30000000000L);
                    }
                }
            } catch (IOException e) {
                log.warn(ClientTalker.this.toString() + ": sender thread error: " + e.getMessage());
            } finally {
                // The sender ending for any reason closes the whole connection.
                ClientTalker.this.shutdown();
            }
        }

        /**
         * Appends when the value is strictly shorter than the free space. Otherwise it writes out
         * the buffered chars and copies the value to the start, so this branch needs the value to
         * fit in buf by itself. For example, with 131070 chars buffered, "12345" does not fit:
         * 131070 chars are written and buf_size becomes 5.
         */
        public void writeUpdate(final String value) throws IOException {
            if (value.length() < buf.length - buf_size) {
                value.getChars(0, value.length(), buf, buf_size);
                buf_size += value.length();
            } else {
                writer.write(buf, 0, buf_size);
                writer.flush();
                value.getChars(0, value.length(), buf, 0);
                buf_size = value.length();
            }
        }

        /**
         * Writes what is left and flushes even when the buffer is empty, so chars from earlier
         * writes are pushed out.
         */
        public void writeFinish() throws IOException {
            if (buf_size != 0) {
                writer.write(buf, 0, buf_size);
                buf_size = 0;
            }
            writer.flush();
        }

        public void writeHeartbit() throws IOException {
            writer.write("\n");
            writer.flush();
        }

        public void writeServerHello() throws IOException {
            writer.write("RTD SERVER\n");
            writer.flush();
        }
    }

    public class ReaderThread extends Thread {
        private InputStreamReader reader;

        public ReaderThread(int client_number, InputStreamReader reader) {
            super("ClientReader#" + client_number);
            this.reader = reader;
        }

        @Override
        public void run() {
            try {
                // Called before the first read, so attached comes before any subscribed call.
                if (listener != null)
                    listener.attached(ClientTalker.this);
                char[] read_buffer = new char[READER_SIZE];
                // The number of valid chars in read_buffer; an unfinished line stays in it across
                // reads.
                int read_buffer_fill_size = 0;
                read_loop:
                while (running && socket.isConnected() && !socket.isClosed()) {
                    // Blocks in read: a client that closes gives -1, and shutdown closing the socket
                    // ends the read with an exception.
                    int chars_read = reader.read(read_buffer, read_buffer_fill_size, read_buffer.length - read_buffer_fill_size);
                    if (chars_read == -1) {
                        // shutdown() in finally closes the socket and notifies detached
                        break;
                    }
                    read_buffer_fill_size += chars_read;
                    int start = 0;
                    while (true) {
                        // Starting with ' ' means that when start has reached the fill size the
                        // loop body does not run and control goes to the compact branch.
                        char c = ' ';
                        int i = start;
                        for (; i < read_buffer_fill_size; i++) {
                            c = read_buffer[i];
                            if (c == '\n') break;
                        }
                        if (c == '\n') {
                            // The line excludes the '\n'; any other character, such as '\r', stays
                            // in it.
                            String line = new String(read_buffer, start, i - start);
                            processLine(line);
                            start = i + 1;
                        } else {
                            //compact buffer
                            System.arraycopy(read_buffer, start, read_buffer, 0, read_buffer_fill_size -= start);
                            // A buffer filled with no newline means the line is longer than the
                            // buffer allows, and the connection is closed.
                            if (read_buffer.length == read_buffer_fill_size)
                                throw new IOException("Too large string - protocol error");
                            //too short input message - read more input
                            continue read_loop;
                        }
                    }
                }
            } catch (IOException e) {
                log.warn(ClientTalker.this.toString() + ": receiver thread error: " + e.getMessage());
            } finally {
                ClientTalker.this.shutdown();
            }
        }

        /**
         * Empty lines are heartbeats. "hello" is matched without regard to case, and the trimmed
         * rest becomes the version: "HELLO 1.1" gives "1.1". Any other line is read by its first
         * char.
         */
        private void processLine(final String line) throws IOException {
            if (line.length() == 0) {
                log.debug(this + " client heartbit");
            } else if (line.toLowerCase().startsWith("hello")) {
                String version = line.substring("hello".length());
                // process protocol level and version data
                log.debug(this + " protocol and client version announced:" + version);
                version_string = version.trim();
                startSenderThread();
            } else {
                char cmd = line.charAt(0);
                switch (cmd) {
                    case '+':
                        //subscription
                        int topic_delim = line.indexOf(':');
                        // Only the first ':' splits the line. "+12:ABC" subscribes id 12 with
                        // descriptor "ABC". Any colons after the first stay in the descriptor.
                        // "+:x" has an empty id, so it fails to parse and becomes an IOException.
                        if (topic_delim <= 0)
                            throw new IOException("Wrong subscribe format");
                        try {
                            String topic = line.substring(1, topic_delim);
                            Integer topic_id = Integer.parseInt(topic);
                            String topicDescriptor = line.substring(topic_delim + 1);
                            if (listener != null)
                                listener.subscribed(ClientTalker.this, topic_id, topicDescriptor);
                        } catch (NumberFormatException e) {
                            throw new IOException("Wrong subscribe format");
                        }
                        break;
                    case '-':
                        //unsubscribe
                        String topic = line.substring(1);
                        try {
                            Integer topic_id = Integer.parseInt(topic);
                            if (listener != null)
                                listener.unsubscribed(ClientTalker.this, topic_id);
                        } catch (NumberFormatException e) {
                            if (topic.isEmpty())
                                break;
                            throw new IOException("Wrong unsubscribe format");
                        }
                        break;
                    default:
                        // An unknown first char throws, ending the reader and so the connection.
                        throw new IOException("Wrong cmd: " + cmd);
                }
            }
        }
    }
}
