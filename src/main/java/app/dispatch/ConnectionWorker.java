/*
 * Runs one network step of the shared chat client on its own thread, picked by the mode number: 0
 * tears the connection down, 1 sends an ack with the student name, 2 sends the student name, and
 * any other value runs the read loop that hands each complete message to
 * NsdChatClient.handleMessage. Every step uses the client's socket, reader and writer, so those
 * must be set before the worker starts.
 */
package app.dispatch;

import java.io.BufferedReader;
import java.io.IOException;

public final class ConnectionWorker implements Runnable
{
    /**
     * Values other than 0, 1 and 2 all select the read loop.
     */
    public final int mode;
    public final NsdChatClient owner;

    public ConnectionWorker(NsdChatClient context, int modeArg )
    {
        mode = modeArg;
        owner = context;
    }

    @Override
    public final void run()
    {
       switch (mode)
        {
            case 0:
                // Teardown
                try {
                    synchronized (owner.connected) {
                        owner.connected = false;
                    }

                    // The socket is closed before the reader lock is taken, because the read loop
                    // holds that lock while blocked in readLine; closing the socket ends that
                    // read, so the lock is freed.
                    owner.socket.close();

                    synchronized (owner.reader)
                    {
                        owner.reader.close();
                        owner.reader = null;
                    }

                    owner.writer.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                owner.studentName = null;
                owner.writer = null;
                owner.socket = null;

                break;
            case 1:
                // Send ack
                try {
                    // Each outgoing message ends with the _end_of_msg_ suffix, so a name of Ann
                    // gives ack:Ann_end_of_msg_.
                    String msg = "ack:" + owner.studentName + "_end_of_msg_";
                    owner.writer.println(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                // Send student name
                try {
                    String msg = "Student_name:" + owner.studentName + "_end_of_msg_";
                    owner.writer.println(msg);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;
            default:
                // Read loop
                for (; ; )
                {
                    // The flag is checked before each read pass. Once teardown clears it, the loop
                    // returns after the closed socket's exception is caught.
                    synchronized (owner.connected)
                    {
                        if (!owner.connected)
                        {
                            return;
                        }
                    }

                    try {        
                        synchronized ( owner.reader )
                        { 
                            if (owner.reader == null)
                            {
                                return;
                            }    
                            boolean expectingMoreParts = false;

                            String fullMessage = "";
                            String read = owner.reader.readLine();
                            // Ends only when readLine returns null at end of stream; the read
                            // loop then stops.
                            while (read != null)
                            {
                                // The 12 characters cut are the _end_of_msg_ suffix. Lines without
                                // it are joined to fullMessage with no separator until a suffixed
                                // line completes the message, so lines a and b_end_of_msg_
                                // dispatch ab.
                                if (read.endsWith("_end_of_msg_"))
                                {
                                    read = read.substring(0, read.length() - 12);
                                    expectingMoreParts = true;
                                }
                                fullMessage += read;
                                if (expectingMoreParts)
                                {
                                    NsdChatClient.handleMessage(owner, fullMessage);
                                    fullMessage = "";
                                    expectingMoreParts = false; 
                                }
                                read = owner.reader.readLine();
                            }                        
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
        }
    }
}
