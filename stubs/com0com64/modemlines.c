/*
 * Stand-in for the modem lines of com0com's port pairs, which the program asks for with dcd=ropen
 * (carrier on while the other end is open). The stand-in's pairs are pseudo terminals, which have
 * no modem lines, so this library, preloaded into the program (LD_PRELOAD), hands every ioctl to
 * the real one and only where the terminal refuses the modem line calls answers them itself:
 * TIOCMGET gives carrier, DSR and CTS on (the other end of a pair counts as open), and TIOCMSET,
 * TIOCMBIS and TIOCMBIC (setRTS) are taken as done.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <errno.h>
#include <stdarg.h>
#include <sys/ioctl.h>

int ioctl(int fd, unsigned long request, ...)
{
    static int (*real)(int, unsigned long, ...);
    va_list args;
    va_start(args, request);
    void *arg = va_arg(args, void *);
    va_end(args);
    if (!real)
        real = (int (*)(int, unsigned long, ...)) dlsym(RTLD_NEXT, "ioctl");
    int result = real(fd, request, arg);
    if (result == -1 && (errno == ENOTTY || errno == EINVAL)) {
        switch (request) {
        case TIOCMGET:
            *(int *) arg = TIOCM_CD | TIOCM_DSR | TIOCM_CTS;
            return 0;
        case TIOCMSET:
        case TIOCMBIS:
        case TIOCMBIC:
            return 0;
        }
    }
    return result;
}
