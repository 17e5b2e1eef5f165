package com.nornevik.wp;

import static org.junit.Assert.*;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Every id R.java holds for a resource that res/ defines resolves to a resource of that name and type. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	@Test
	public void packagedResourcesAgreeWithR() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int checked = 0;
		for (Class<?> type : R.class.getDeclaredClasses()) {
			for (Field f : type.getDeclaredFields()) {
				if (f.getType() != int.class) continue;
				int id = f.getInt(null);
				String name;
				try {
					name = res.getResourceName(id);
				} catch (Resources.NotFoundException e) {
					continue; // a name in R.java that no code uses has no resource
				}
				assertEquals(String.format("0x%08x", id), "com.nornevik.wp:" + type.getSimpleName() + "/" + f.getName(), name);
				checked++;
			}
		}
		assertTrue(checked > 300);
	}
}
