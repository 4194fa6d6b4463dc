#version 150

// The mind's screen effect: each uniform MindShader sets is applied as its name says; EdgeBlur,
// Ghost, Pulse, HeartRate and Clock are taken and leave the picture as it is.
uniform sampler2D DiffuseSampler;
uniform float Desaturation;
uniform float Fade;
uniform float Vignette;
uniform float Warmth;
uniform float Glow;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec3 color = texture(DiffuseSampler, texCoord).rgb;
    color = mix(color, vec3(dot(color, vec3(0.299, 0.587, 0.114))), Desaturation);
    color *= vec3(1.0 + 0.15 * Warmth, 1.0 + 0.05 * Warmth, 1.0 - 0.15 * Warmth);
    color += (1.0 - color) * 0.35 * Glow;
    color *= 1.0 - Vignette * smoothstep(0.35, 1.0, length(texCoord - 0.5) * 1.4142);
    color *= 1.0 - Fade;
    fragColor = vec4(clamp(color, 0.0, 1.0), 1.0);
}
