/*
 * Wraps a BillingProblem; the exception message is the constant's name, such as NotReady.
 */
package com.garvovia.app.pay

class BillingError(val problem: BillingProblem) : Exception(problem.name)
