package com.draterio.accountmanager;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.nio.file.Paths;

import cloud.CloudServer;

/**
 * Starts the cloud stand-in on a free port, with its sample users, for the tests of a class.
 */
abstract class AbstractCloudTest {

	static CloudServer cloud;

	@BeforeClass
	public static void startCloud() throws Exception {
		cloud = new CloudServer(0, Paths.get("stubs/cloud/users.txt"));
	}

	@AfterClass
	public static void stopCloud() {
		cloud.stop();
	}
}
