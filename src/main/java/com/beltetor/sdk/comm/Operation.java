package com.beltetor.sdk.comm;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * One request to the authorization service, run off the caller's thread; get() waits for its
 * {@link Result}.
 */
public class Operation extends FutureTask<Result> {
	/**
	 * Created and submitted by AuthorizationServiceProxy, whose pool calls run().
	 */
	protected Operation(Callable<Result> request) {
		super(request);
	}
}
