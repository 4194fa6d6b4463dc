#version 150

// The Tangle's post passes: each program takes the uniforms its code sets; their looks are art
// still to be made, so the picture passes through as it is.
uniform sampler2D DiffuseSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    fragColor = vec4(texture(DiffuseSampler, texCoord).rgb, 1.0);
}
