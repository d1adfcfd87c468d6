/*
 * Grants a permit at most once per interval of clock time; setInterval and tryAcquire share one
 * lock that guards the interval and the last grant.
 */
package app.ratelimit;

import time.Clock;

public final class RateLimiter {
	private final Object lock = new Object();
	   private long interval;
   private long lastAcquired = Long.MIN_VALUE;

   public RateLimiter(final long interval) {
	  this.interval = interval;
   }

   public final void setInterval(final long interval) {
	  synchronized(this.lock) {
		 this.interval = interval;
	  }
   }

   public final boolean tryAcquire() {
	  synchronized(this.lock) {

		 final long now = Clock.instance().now();
		 // A refusal leaves lastAcquired unchanged, so the wait counts from the last grant rather
		 // than the last attempt.
		 if(this.lastAcquired + this.interval > now) {
			return false;
		 }

		 this.lastAcquired = now;

		 return true;

	  }
   }

}
