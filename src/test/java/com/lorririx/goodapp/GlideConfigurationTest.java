/*
 * Checks that Glide's manifest parser finds exactly one module, GlideConfiguration, and that Glide
 * then builds its singleton without failing.
 */
package com.lorririx.goodapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bumptech.glide.Glide;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
	@Test
	public void glideReadsTheModuleFromTheManifestAndBuilds() {
		List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
		// Both conditions sit in one assertion, so a second module fails the test just as a wrong
		// one does.
		assertTrue(modules.size() == 1 && modules.get(0) instanceof GlideConfiguration);
		assertNotNull(Glide.get(RuntimeEnvironment.getApplication()));
	}
}
