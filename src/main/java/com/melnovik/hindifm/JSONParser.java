/*
 * Reads an app-private file named by the caller, parses it as JSON and turns each entry of its
 * STATIONS array into an FMData. Errors are printed and swallowed. The caller always gets a list,
 * which may be empty or hold only the entries read before a failure.
 */
package com.melnovik.hindifm;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

	public static List<FMData> ParseItems(Context ctx, String inputFile) {

		List<FMData> itemsList = new ArrayList<FMData>();

		try {
			FileInputStream fis = ctx.openFileInput(inputFile);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					fis));
			StringBuilder buffer = new StringBuilder();
			String line;
			// Lines are joined without separators; JSON treats the dropped newlines between tokens
			// as whitespace.
			while ((line = reader.readLine()) != null)
				buffer.append(line);
			reader.close();

			String jsonStr = buffer.toString();

			try {

				JSONObject jsonObj = new JSONObject(jsonStr);
				JSONArray items = jsonObj.getJSONArray("STATIONS");

				for (int i = 0; i < items.length(); i++) {

					JSONObject itemTemp = items.getJSONObject(i);

					// Each of the four keys must be present. A missing key throws JSONException,
					// which ends the loop and keeps the entries already added.
					String id = itemTemp.getString("ID");
					String name = itemTemp.getString("NAME");
					String link = itemTemp.getString("LINK");
					String imgurl = itemTemp.getString("IMGURL");

					FMData currentItem = new FMData();
					currentItem.setId(id);
					currentItem.setName(name);
					currentItem.setLink(link);
					currentItem.setImgUrl(imgurl);

					itemsList.add(currentItem);

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return itemsList;

	}

}
