/*
 * Sleeps for the TIME_OUT setting, in milliseconds, then ends the whole JVM with System.exit;
 * interrupting the thread first cancels the shutdown.
 */
package com.tortezo.sign;

import com.tortezo.sign.conf.Configuration;

import java.util.logging.Level;

/**
 * Hilo que, pasados TIME_OUT milisegundos (Configuration.properties), cierra el applet.
 */
public class ThreadTimeOut extends Thread {

	public ThreadTimeOut(String name) {
		super(name);
	}

	@Override
	public void run() {
		try {
			Thread.sleep(Long.parseLong(new Configuration().getParam("TIME_OUT")));
		} catch (InterruptedException e) {
			return;
		}
		Sign.logger.log(Level.INFO, getName() + ": time out, closing the applet");
		System.exit(0);
	}
}
