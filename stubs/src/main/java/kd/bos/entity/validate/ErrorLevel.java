/* Stand-in for the host platform: how grave a validation or operation error is. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning,
    Error,
    FatalError
}
