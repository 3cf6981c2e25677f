package rdm;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * What discovery learned per fixture model (manufacturer and model id): the model description,
 * the product category and the personalities. Kept in the file rdmcategories.txt, a line per
 * model: key, category, description, then number/slots/description per personality, tab separated.
 */
public class RDMCategoryTracker
{
	public static final String kFileName = "rdmcategories.txt";

	private final Map<String, String> mModels = new TreeMap<>();

	public RDMCategoryTracker()
	{
		// A missing file leaves the map empty and only prints a note.
		try (BufferedReader reader = new BufferedReader(new FileReader(kFileName)))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				// The key is the text before the first tab; a later line with the same key
				// replaces the earlier one.
				mModels.put(line.split("\t", 2)[0], line);
			}
		}
		catch (IOException ex)
		{
			System.err.println("No RDM category file read: " + ex.getMessage());
		}
	}

	/** adds the models of the fixtures found this run and writes all to the file */
	public void saveToDatabase()
	{
		for (RDMDevice dev : RDMFixtureTracker.sDeviceList)
		{
			// The model id is known only once DEVICE_INFO has been answered; until then it is -1.
			if (dev.mModelId >= 0)
			{
				// Manufacturer id and model id in hex, e.g. UID 0x12340000ABCD with model 0x0101
				// gives "1234:0101". Models read from the file stay in the map, and the TreeMap
				// writes all lines in key order.
				String key = String.format("%04X:%04X", dev.mUid >> 32, dev.mModelId);
				StringBuilder line = new StringBuilder(key + "\t" + String.format("%04X", dev.mCategory) + "\t" + clean(dev.getModel()));
				for (RDMDmxPersonality pers : dev.getPersonalities())
				{
					line.append("\t" + pers.GetPersonalityNumber() + "/" + pers.GetSlotCount() + "/" + clean(pers.getDescription()));
				}
				mModels.put(key, line.toString());
			}
		}
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(kFileName)))
		{
			for (String line : mModels.values())
			{
				writer.write(line);
				writer.newLine();
			}
		}
		catch (IOException ex)
		{
			System.err.println("RDM category file write error: " + ex.getMessage());
		}
	}

	private static String clean(String iText)
	{
		// A tab inside a text would shift the fields of the line.
		return iText.replace('\t', ' ');
	}
}
