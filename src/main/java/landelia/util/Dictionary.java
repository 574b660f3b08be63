package landelia.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

/**
 * Basic dictionary loader. Loads a list of words from a file that will be used to check the strength of
 * a password.  These words are held in memory as CStrings.
 */
public class Dictionary
{
	/**
	 * Created on first use by getDictionary, which has no synchronization.
	 */
	private static Dictionary dictionary = null;

	/*
	 * Dictionary Data
	 */
	private final Lock DICTIONARY_LOCK = new ReentrantLock();
	/**
	 * Stays null until the loading task runs. The task then replaces it with a LinkedList and
	 * finally an ArrayList.
	 */
	private List<CString> dictWords = null;

	private static final Logger LOG =
		Logger.getLogger("landelia.ui.PasswordPanel");

	private Dictionary()
	{
	}

	public static Dictionary getDictionary()
	{
		if (dictionary == null)
		{
			dictionary = new Dictionary();
			dictionary.loadPasswordDictionary();
		}
		return dictionary;
	}


	/**
	 * Initializes the password strength data in a separate thread
	 */
	private void loadPasswordDictionary()
	{
		TimerTask task = new TimerTask() {
			public void run()
			{
				// Cancelling this task prevents it from running again; it is scheduled only once.
				this.cancel();
				// The lock is held for the whole load, so getDictWords callers wait until loading
				// finishes. Callers arriving before the task starts get null.
				DICTIONARY_LOCK.lock();

				dictWords = new LinkedList<CString>();

				InputStream passWordStream = null;

				try
				{
					passWordStream =
						SysUtils.getResource("res/common_words.txt").openStream();

					BufferedReader reader =
						new BufferedReader(new InputStreamReader(passWordStream));

					// Add each line of text, except for the comment, to a list of words
					for (String line = reader.readLine(); line != null; line = reader
							.readLine())
					{
						// Lines starting with "-" are skipped as comments. All words are stored in
						// lower case.
						if (!line.startsWith("-"))
							dictWords.add(new CString(line.toLowerCase()));
					}
				}

				catch (IOException e)
				{
					LOG.warning("Error reading dictionary data");
				}

				finally
				{
					try
					{
						passWordStream.close();
					}
					catch (Exception e)
					{
						// Ignored, loading goes on
					}
				}

				LOG.info("Loaded dictionary with " + dictWords.size() +
					" entries");
				// The words are copied into an ArrayList for indexed access. After an IOException,
				// the words read so far are kept.
				dictWords = new ArrayList<CString>(dictWords);

				DICTIONARY_LOCK.unlock();
			}
		};

		Timer pwStrThread = new Timer();
		// Loading starts 250 ms later on a Timer thread, so getDictionary returns before any words
		// are available.
		pwStrThread.schedule(task,250);
	}

	public List<CString> getDictWords()
	{
		DICTIONARY_LOCK.lock();
		try
		{
			// Returns the shared list itself, not a copy.
			return dictWords;
		}
		finally
		{
			DICTIONARY_LOCK.unlock();
		}
	}
}
