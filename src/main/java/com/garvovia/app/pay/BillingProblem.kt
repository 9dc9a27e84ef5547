/*
 * Lists the three failure kinds a BillingError can carry.
 */
package com.garvovia.app.pay

enum class BillingProblem { NotReady, Owned, Failed }
