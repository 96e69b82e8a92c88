// Stands for the FFmpeg library: on a device the app would bundle an FFmpeg library;
// here this class runs the machine's `ffmpeg` program from Debian's package.
package ffmpeg;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs ffmpeg with the given arguments.
 */
public class FFmpeg {
	/**
	 * Runs ffmpeg and waits for it.
	 * @return the exit code, or -1 when it cannot be started
	 */
	public static int execute(String[] arguments)
	{
		List<String> command = new ArrayList<>();
		command.add("ffmpeg");
		command.addAll(Arrays.asList(arguments));
		try
		{
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			InputStream output = process.getInputStream();
			byte[] buffer = new byte[8192];
			while(output.read(buffer) != -1)
			{
			}
			return process.waitFor();
		}
		catch(IOException | InterruptedException e)
		{
			return -1;
		}
	}
}
