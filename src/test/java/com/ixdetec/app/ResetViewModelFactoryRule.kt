/*
 * Test rule that sets AndroidViewModelFactory's static instance field to null through reflection,
 * once before the wrapped statement and again after it. This way every test builds the factory
 * from its own Application.
 */
package com.ixdetec.app

import androidx.lifecycle.ViewModelProvider
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

/**
 * ViewModelProvider.AndroidViewModelFactory keeps a static singleton that remembers the
 * Application it was first made with. Robolectric reuses its sandbox (and so static state)
 * across tests, so without this every later test's AndroidViewModel would get the first
 * test's Application. Apply it as the outermost rule, before the activity is launched.
 */
class ResetViewModelFactoryRule : TestRule {
    override fun apply(base: Statement, description: Description): Statement = object : Statement() {
        override fun evaluate() {
            reset()
            // The reset sits in finally, so it runs even when the test throws and a failure can't
            // carry its Application into the next test.
            try { base.evaluate() } finally { reset() }
        }
    }

    private fun reset() {
        // getDeclaredField throws NoSuchFieldException if the factory has no field of this name,
        // and every wrapped test then fails.
        val f = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        f.isAccessible = true
        f.set(null, null)
    }
}
