/*
 * Holds no state or logic; the registration screen creates one per fragment.
 */
package com.evnelio.ai.views.registration

import androidx.lifecycle.ViewModel

class RegistrationViewModel : ViewModel()
