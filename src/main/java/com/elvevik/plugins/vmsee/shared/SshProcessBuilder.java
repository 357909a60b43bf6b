package com.elvevik.plugins.vmsee.shared;

import com.sshtools.client.SshClient;
import com.sshtools.common.ssh.SshException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Implements a {@link ProcessBuilder} like class for running commands via a
 * {@link SshClient}.
 *
 */
public final class SshProcessBuilder {

    private List<String> command;
    private Path directory;
	private Map<String, String> environment;
	private final SshClient client;
	private boolean redirectErrorStream;
	private Path output;

    public SshProcessBuilder(SshClient client, List<String> command) {
        if (command == null)
            throw new NullPointerException();
        this.command = command;
        this.client = client;
    }

    /**
     * The varargs are copied into a new list. The List constructor keeps the caller's list itself.
     */
    public SshProcessBuilder(SshClient client, String... command) {
        this.command = new ArrayList<>(command.length);
        for (String arg : command)
            this.command.add(arg);
        this.client = client;
    }

    public SshProcessBuilder command(List<String> command) {
        if (command == null)
            throw new NullPointerException();
        this.command = command;
        return this;
    }

    public SshProcessBuilder command(String... command) {
        this.command = new ArrayList<>(command.length);
        for (String arg : command)
            this.command.add(arg);
        return this;
    }

    public List<String> command() {
        return command;
    }

    public Map<String, String> environment() {
        if (environment == null) {
            environment = new HashMap<>();
        }
        return environment;
    }
    
    public void redirectOutput(Path output) {
    	this.output = output; 
    }

    public boolean redirectErrorStream() {
        return redirectErrorStream;
    }


    public SshProcessBuilder redirectErrorStream(boolean redirectErrorStream) {
        this.redirectErrorStream = redirectErrorStream;
        return this;
    }

    /**
     * Starts a new process using the attributes of this process builder.
     *
     * @return The new process; when the error stream is redirected, invoking
     *         {@link Process#getErrorStream()} will return a null input stream.
     * @throws IOException
     *             If an I/O error occurs
     */
    public Process start() throws IOException {
        try {
			// Each start() opens a new session channel on the shared client.
			var chan = client.openSessionChannel();
	        if(environment != null) {
	        	environment.forEach((k, v) -> chan.setEnvironmentVariable(k, v));
	        }
	        // Taken before the command runs: once it has ended and the channel closed, the channel
	        // no longer hands out its output.
	        var stdout = chan.getInputStream();
	        // Arguments are joined with spaces, and only those containing a space or tab are
	        // wrapped in double quotes. For example, ["ls", "my dir"] becomes ls "my dir". The
	        // remote side parses the result.
	        chan.executeCommand(String.join(" ", command.stream().map(s -> {
	        	if(s.contains(" ") || s.contains("\t")) {
	        		s = '"' + s + '"';
	        	}
	        	return s;
	        }).toList()));
	        
	        final Thread redirThread;
	        final InputStream in;
	        final Thread inThread;
	        // stdout and stderr are copied into one stream by two threads, so the output
	        // interleaves chunk by chunk.
	        if(redirectErrorStream) {
	        	final OutputStream pout; 
	        	if(this.output == null) { 
	        		var pout1 = new PipedOutputStream();
	        		pout = pout1; 
		            in = new PipedInputStream(pout1);
	        	}
	        	else {
	        		// With a file target, the caller's input stream is empty.
	        		pout = Files.newOutputStream(output);
	        		in = InputStream.nullInputStream();
	        	}
	        	
	        	// Only the stdout copier closes the shared stream, once stderr is copied too, so
	        	// readers see end-of-stream when both have ended.
	        	var stderrCopied = new CountDownLatch(1);
	        	inThread = new Thread(()-> {
	        		try { 
		        		stdout.transferTo(pout);
		        		stderrCopied.await();
	        		} catch(IOException | InterruptedException ioe) { 
	        		} finally {
	        			try { pout.close(); } catch(IOException ioe2) {}
	        		}
	        	}, "StdInRedirect");
	        	redirThread = new Thread(()-> {
	        		try { 
		        		chan.getStderrStream().transferTo(pout);
	        		} catch(IOException ioe) { 
	        		} finally {
	        			stderrCopied.countDown();
	        			// A pipe's reader fails once the last thread that wrote to it has ended.
	        			try { inThread.join(); } catch(InterruptedException ie) {}
	        		}
	        	}, "StdErrRedirect");
	        	redirThread.start();
	        	inThread.start();
	        }
	        else {
	        	redirThread = null;
	        	if(this.output == null) { 
			        in = chan.getInputStream();
			        inThread = null;
	        	}
	        	else {
			        inThread = new Thread(()-> {
		        		try(OutputStream out = Files.newOutputStream(output)) {
			        		stdout.transferTo(out);
		        		} catch(IOException ioe) { 
		        		}
		        	}, "StdInRedirect");
			        in = InputStream.nullInputStream();
			        inThread.start();
	
	        	}
	        }
	        
			return new Process() {
				
				
				@Override
				public int waitFor() throws InterruptedException {
					// This blocks until the channel closes and any output file is written, and then
					// returns its exit code.
					chan.getCloseFuture().waitForever();
					if(output != null)
						inThread.join();
					return exitValue();
				}
				
				@Override
				public OutputStream getOutputStream() {
					return chan.getOutputStream();
				}
				
				@Override
				public InputStream getInputStream() {
					return in;
				}
				
				@Override
				public InputStream getErrorStream() {
					return redirectErrorStream ? InputStream.nullInputStream() : chan.getStderrStream();
				}
				
				@Override
				public int exitValue() {
					// Like Process, this throws while the command is still running.
					if(!chan.isClosed())
						throw new IllegalThreadStateException();
					return chan.getExitCode();
				}
				
				@Override
				public void destroy() {
					// The nested finally blocks make sure the channel closes even if an interrupt
					// throws.
					try {
						if(redirThread != null)
							redirThread.interrupt();
					}
					finally {	
						try {
							if(inThread != null)
								inThread.interrupt();
						}
						finally {
							chan.close();
						}
					}
				}
			};
		} catch(SshException | IllegalArgumentException see) {
            // SSH and argument failures surface as an IOException with ProcessBuilder-style
            // wording, and the original is kept as the cause.
            throw new IOException("Cannot run program \"" + command.get(0) + "\"" + (directory == null ? "" : " (in directory \"" + directory + "\")") + ": " + see.getMessage(), see);
		}
    }
}
