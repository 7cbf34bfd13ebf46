package callbacks

/**
 * Who is told the outcome of the sign-in. The authorization presenter keeps a slot for one and
 * calls no member of it.
 */
interface AuthCallback
