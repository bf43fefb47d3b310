/*
 * Declares a class with no state and no behavior.
 */
package com.evnelio.ai.repository

class CounterRepositoryRF() {


}
